/*
 * Describes a GET of /v1/topics with no id in the path; maxStale is 2,419,200, the seconds in 28
 * days.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class TopicsRequest extends BaseRequest
{
    public TopicsRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics", KoalaRequestType.GET);
        maxStale = 60 * 60 * 24 * 28;
    }
}
