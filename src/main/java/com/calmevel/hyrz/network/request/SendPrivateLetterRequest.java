/*
 * Describes a POST to /v1/conversations/{vChannelName}/messages, with the channel name
 * concatenated into the path exactly as passed.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class SendPrivateLetterRequest extends BaseRequest
{
    public SendPrivateLetterRequest(String vChannelName)
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/conversations/" + vChannelName + "/messages", KoalaRequestType.POST);
    }
}
