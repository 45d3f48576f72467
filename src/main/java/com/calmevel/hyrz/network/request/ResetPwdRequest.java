/*
 * Describes a PATCH of /v1/user/reset_password; the only parameter it presets is country_code,
 * fixed at 86.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class ResetPwdRequest extends BaseRequest
{
    public ResetPwdRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/reset_password", KoalaRequestType.PATCH);
        addParams("country_code", "86");
    }
}
