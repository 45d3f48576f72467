/*
 * DELETE request for one topic, with id appended unencoded to the host's /v1/topics/ path.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class DeleteTopicRequest extends BaseRequest {

    public DeleteTopicRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/topics/" + id, KoalaRequestType.DELETE);
    }
}
