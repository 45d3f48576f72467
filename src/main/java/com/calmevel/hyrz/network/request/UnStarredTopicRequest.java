/*
 * Describes a DELETE of /v1/user/favorited_topics, the same path StarredTopicRequest posts to.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class UnStarredTopicRequest extends BaseRequest
{
    public UnStarredTopicRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/favorited_topics", KoalaRequestType.DELETE);
    }
}
