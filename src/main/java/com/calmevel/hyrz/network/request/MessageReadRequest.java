/*
 * POST request for a conversation's message_reads path, with channel inserted unencoded after
 * /v1/conversations/.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class MessageReadRequest extends BaseRequest {
    public MessageReadRequest(String channel) {
        super(NetworkConstants.getInstance().getHost() + "/v1/conversations/" + channel + "/message_reads ", KoalaRequestType.POST);
    }
}
