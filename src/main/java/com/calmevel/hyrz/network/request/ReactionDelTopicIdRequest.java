/*
 * Describes a DELETE of /v1/topics/{vTopicId}/reactions/{vReactionType}; both arguments are
 * concatenated into the path as passed, with the topic first.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class ReactionDelTopicIdRequest extends BaseRequest
{
    public ReactionDelTopicIdRequest(String vTopicId, String vReactionType)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + vTopicId + "/reactions/" + vReactionType, KoalaRequestType.DELETE);
    }
}
