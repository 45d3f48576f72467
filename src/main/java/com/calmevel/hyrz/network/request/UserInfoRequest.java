/*
 * Describes a GET of /v1/users/{vUserId}; maxStale is set to 2,419,200, the seconds in 28 days.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class UserInfoRequest extends BaseRequest
{
    public UserInfoRequest(String vUserId)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/users/" + vUserId, KoalaRequestType.GET);
        maxStale = 60 * 60 * 24 * 28;
    }
}
