/*
 * Builds a POST to the host's /v1/login path and presets the country code, fixed at 86, plus
 * device id, name, system and app version, each read from SystemUtils when the object is
 * constructed.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;
import com.calmevel.hyrz.utils.SystemUtils;

public class MobileLoginRequest extends BaseRequest
{
    public MobileLoginRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/login", KoalaRequestType.POST);
        addParams("country_code", "86");
        addParams("device_id", SystemUtils.getDeviceId());
        addParams("device_name", SystemUtils.getDeviceName());
        addParams("device_system", SystemUtils.getDeviceSystem());
        addParams("app_version", SystemUtils.getAppVersion());
    }
}
