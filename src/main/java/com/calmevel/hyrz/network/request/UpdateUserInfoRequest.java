/*
 * Describes a PATCH of /v1/user under the configured host, presetting no parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class UpdateUserInfoRequest extends BaseRequest
{
    public UpdateUserInfoRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/user", KoalaRequestType.PATCH);
    }
}
