/*
 * Describes a POST to /v1/user/invitation_codes under the configured host, presetting no
 * parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class PostMyInvitationRequest extends BaseRequest
{
    public PostMyInvitationRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/invitation_codes", KoalaRequestType.POST);
    }
}
