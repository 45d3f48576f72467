/*
 * POST request to the host's /v1/closed_topics path, with no parameters preset by the constructor.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class CloseTopicRequest extends  BaseRequest {
    public CloseTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/closed_topics", KoalaRequestType.POST);
    }
}
