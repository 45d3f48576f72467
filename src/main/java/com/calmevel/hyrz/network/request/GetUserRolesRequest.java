/*
 * GET request for the host's /v1/user/permissions path, with nothing preset by the constructor.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class GetUserRolesRequest extends BaseRequest {
    public GetUserRolesRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/permissions", KoalaRequestType.GET);
    }
}
