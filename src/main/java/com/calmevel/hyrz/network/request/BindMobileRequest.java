/*
 * POST request to /v1/user/bind_mobile on the configured host, with country_code preset to "86" in
 * its parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class BindMobileRequest extends BaseRequest {
    public BindMobileRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/bind_mobile", KoalaRequestType.POST);
        addParams("country_code", "86");
    }
}
