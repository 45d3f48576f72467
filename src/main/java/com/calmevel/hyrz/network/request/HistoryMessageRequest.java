/*
 * GET request for a conversation's messages, with channel inserted unencoded between
 * /v1/conversations/ and /messages.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class HistoryMessageRequest extends BaseRequest {
    public HistoryMessageRequest(String channel) {
        super(NetworkConstants.getInstance().getHost() + "/v1/conversations/" + channel + "/messages", KoalaRequestType.GET);
    }
}
