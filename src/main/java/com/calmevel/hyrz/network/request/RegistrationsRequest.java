/*
 * Builds a POST whose path (/v1/register or its wechat or weibo variant) follows the kind passed
 * in, then presets four device and app fields from SystemUtils.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;
import com.calmevel.hyrz.utils.SystemUtils;

import java.io.Serializable;

public class RegistrationsRequest extends BaseRequest implements Serializable
{
    public static final int MOBILE = 0x0;
    public static final int WECHAT = 0x1;
    public static final int WEIBO = 0x2;

    /**
     * Keeps the raw argument, even one that matched no case.
     */
    public int type;

    public RegistrationsRequest(int vType)
    {
        method = KoalaRequestType.POST;
        type = vType;
        // Runs after BaseRequest's implicit no-argument constructor; a value outside the three
        // constants matches no case, which leaves url as that constructor set it.
        switch (vType)
        {
            case MOBILE:
                url = NetworkConstants.getInstance().getHost() + "/v1/register";
                break;
            case WECHAT:
                url = NetworkConstants.getInstance().getHost() + "/v1/register/wechat";
                break;
            case WEIBO:
                url = NetworkConstants.getInstance().getHost() + "/v1/register/weibo";
                break;
        }

        addParams("device_id", SystemUtils.getDeviceId());
        addParams("device_name", SystemUtils.getDeviceName());
        addParams("device_system", SystemUtils.getDeviceSystem());
        addParams("app_version", SystemUtils.getAppVersion());
    }
}
