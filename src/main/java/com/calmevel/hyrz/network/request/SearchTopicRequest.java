/*
 * Describes a GET of /v1/search/topics; maxStale is 2,419,200, the seconds in 28 days, and no
 * query parameters are preset.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class SearchTopicRequest extends BaseRequest
{
    public SearchTopicRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/search/topics", KoalaRequestType.GET);
        maxStale = 60 * 60 * 24 * 28;
    }
}
