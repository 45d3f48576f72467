/*
 * Describes a POST to /v1/boards/{vBoardId}/topics; the board id is concatenated into the path
 * exactly as passed.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class PublishTopicRequest extends BaseRequest
{
    public PublishTopicRequest(String vBoardId)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/boards/" + vBoardId + "/topics", KoalaRequestType.POST);
    }
}
