/*
 * Describes a POST to /v1/move_topics under the host from NetworkConstants, presetting no
 * parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class MoveTopicRequest extends BaseRequest
{
    public MoveTopicRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/move_topics", KoalaRequestType.POST);
    }
}
