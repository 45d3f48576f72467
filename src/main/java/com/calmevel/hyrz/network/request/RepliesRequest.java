/*
 * Describes a GET of /v1/topics/{vTopicId}/replies; maxStale is 2,419,200, the number of seconds
 * in 28 days.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class RepliesRequest extends BaseRequest
{
    public RepliesRequest(String vTopicId)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + vTopicId + "/replies", KoalaRequestType.GET);
        maxStale = 60 * 60 * 24 * 28;
    }
}
