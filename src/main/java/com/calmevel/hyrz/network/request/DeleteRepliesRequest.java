/*
 * DELETE request for one reply, with id appended unencoded to the host's /v1/replies/ path.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class DeleteRepliesRequest extends BaseRequest {
    public DeleteRepliesRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/replies/" + id, KoalaRequestType.DELETE);
    }
}
