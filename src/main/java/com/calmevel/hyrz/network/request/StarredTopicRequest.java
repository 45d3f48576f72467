/*
 * Describes a POST to /v1/user/favorited_topics; UnStarredTopicRequest targets the same path with
 * DELETE.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class StarredTopicRequest extends BaseRequest
{
    public StarredTopicRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/favorited_topics", KoalaRequestType.POST);
    }
}
