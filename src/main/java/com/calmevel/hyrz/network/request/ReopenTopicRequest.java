/*
 * Describes a DELETE of /v1/closed_topics under the configured host, presetting no parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class ReopenTopicRequest extends BaseRequest
{
    public ReopenTopicRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/closed_topics", KoalaRequestType.DELETE);
    }
}
