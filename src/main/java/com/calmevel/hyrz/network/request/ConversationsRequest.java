/*
 * GET request for the host's /v1/conversations path, with no maxStale or parameters set here.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class ConversationsRequest extends BaseRequest {
    public ConversationsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/conversations", KoalaRequestType.GET);
    }
}
