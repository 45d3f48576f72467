/*
 * Describes a GET of /v1/replies/{vReplyId}/near, with the id concatenated as given; maxStale's
 * product, 2,419,200, is the number of seconds in 28 days.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class NearRepliesRequest extends BaseRequest
{
    public NearRepliesRequest(String vReplyId)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/replies/" + vReplyId + "/near", KoalaRequestType.GET);
        maxStale = 60 * 60 * 24 * 28;
    }
}
