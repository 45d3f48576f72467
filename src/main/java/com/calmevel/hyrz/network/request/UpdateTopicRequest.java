/*
 * Describes a PATCH of /v1/topics/{vTopicId}, the same path TopicDetailRequest reads with GET.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class UpdateTopicRequest extends BaseRequest
{
    public UpdateTopicRequest(String vTopicId)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + vTopicId, KoalaRequestType.PATCH);
    }
}
