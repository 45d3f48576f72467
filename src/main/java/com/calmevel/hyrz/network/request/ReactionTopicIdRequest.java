/*
 * Describes a POST to /v1/topics/{vTopicId}/reactions; unlike the delete form, the reaction type
 * is not part of the path.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class ReactionTopicIdRequest extends BaseRequest
{
    public ReactionTopicIdRequest(String vTopicId)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + vTopicId + "/reactions", KoalaRequestType.POST);
    }
}
