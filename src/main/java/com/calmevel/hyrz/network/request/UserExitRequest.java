/*
 * Describes a DELETE of /v1/logout under the configured host, presetting no parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class UserExitRequest extends BaseRequest
{
    public UserExitRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/logout", KoalaRequestType.DELETE);
    }
}
