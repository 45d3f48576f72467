/*
 * Describes a POST to /v1/topics/{vTopicId}/replies; the topic id is concatenated into the path
 * exactly as passed.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class PublishReplyRequest extends BaseRequest
{
    public PublishReplyRequest(String vTopicId)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + vTopicId + "/replies", KoalaRequestType.POST);
    }
}
