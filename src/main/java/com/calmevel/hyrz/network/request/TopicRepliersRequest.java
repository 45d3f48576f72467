/*
 * Describes a GET of /v1/topics/{vTopicId}/repliers; unlike the other topic reads here, it leaves
 * maxStale at its BaseRequest value.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class TopicRepliersRequest extends BaseRequest
{
    public TopicRepliersRequest(String vTopicId)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + vTopicId + "/repliers", KoalaRequestType.GET);
    }
}
