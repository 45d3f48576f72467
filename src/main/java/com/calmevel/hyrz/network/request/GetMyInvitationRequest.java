/*
 * GET request for the host's /v1/user/invitation_codes path, with no parameters or maxStale set
 * here.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class GetMyInvitationRequest extends BaseRequest {
    public GetMyInvitationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/invitation_codes", KoalaRequestType.GET);
    }
}
