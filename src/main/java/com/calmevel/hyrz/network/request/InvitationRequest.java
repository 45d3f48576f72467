/*
 * GET request for the host's /v1/settings path, with no parameters preset by the constructor.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class InvitationRequest extends BaseRequest {
    public InvitationRequest() {
        super(NetworkConstants.getInstance().getHost()+"/v1/settings ", KoalaRequestType.GET);
    }
}
