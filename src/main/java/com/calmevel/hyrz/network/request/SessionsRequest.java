/*
 * Builds a POST whose path (/v1/login or its wechat or weibo variant) follows the kind passed in,
 * then presets four device and app fields from SystemUtils; unlike MobileLoginRequest, it adds no
 * country code.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;
import com.calmevel.hyrz.utils.SystemUtils;

public class SessionsRequest extends BaseRequest
{
    public static final int MOBILE = 0x0;
    public static final int WECHAT = 0x1;
    public static final int WEIBO = 0x2;

    /**
     * Keeps the raw argument, whether or not it matched a case.
     */
    public int type;

    public SessionsRequest(int vType)
    {
        method = KoalaRequestType.POST;

        type = vType;
        // Reached after BaseRequest's implicit no-argument constructor; an unmatched value leaves
        // url as that constructor set it.
        switch (vType)
        {
            case MOBILE:
                url = NetworkConstants.getInstance().getHost() + "/v1/login";
                break;
            case WECHAT:
                url = NetworkConstants.getInstance().getHost() + "/v1/login/wechat";
                break;
            case WEIBO:
                url = NetworkConstants.getInstance().getHost() + "/v1/login/weibo";
                break;
        }

        addParams("device_id", SystemUtils.getDeviceId());
        addParams("device_name", SystemUtils.getDeviceName());
        addParams("device_system", SystemUtils.getDeviceSystem());
        addParams("app_version", SystemUtils.getAppVersion());
    }
}
