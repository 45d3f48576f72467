/*
 * POST request to the host's /v1/check_invitation_codes path; the constructor adds no parameters
 * of its own.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class CheckInvitationRequest extends BaseRequest {
    public CheckInvitationRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/check_invitation_codes", KoalaRequestType.POST);
    }
}
