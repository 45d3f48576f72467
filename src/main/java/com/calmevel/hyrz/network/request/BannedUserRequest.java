/*
 * POST request to the host's /v1/banned_users path, built from the configured host with no
 * parameters preset here.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class BannedUserRequest extends BaseRequest {
    public BannedUserRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/banned_users", KoalaRequestType.POST);
    }
}
