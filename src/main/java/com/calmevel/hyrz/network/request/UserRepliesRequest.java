/*
 * Describes a GET of /v1/users/{vUserId}/replies, with the id appended as given; maxStale is
 * 2,419,200, the seconds in 28 days.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class UserRepliesRequest extends BaseRequest
{
    public UserRepliesRequest(String vUserId)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/users/" + vUserId + "/replies", KoalaRequestType.GET);
        maxStale = 60 * 60 * 24 * 28;
    }
}
