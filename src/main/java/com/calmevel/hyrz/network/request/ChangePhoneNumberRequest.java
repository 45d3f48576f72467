/*
 * PATCH request to /v1/user/change_phone_number on the configured host, with country_code preset
 * to "86" in its parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class ChangePhoneNumberRequest extends BaseRequest {
    public ChangePhoneNumberRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/change_phone_number", KoalaRequestType.PATCH);
        addParams("country_code", "86");
    }

}
