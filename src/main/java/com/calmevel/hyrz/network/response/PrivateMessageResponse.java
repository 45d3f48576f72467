/*
 * Same two fields as OffLineMessageResponse: a Meta record and a message list, each null until
 * set.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.network.response.model.Meta;

import java.util.List;

public class PrivateMessageResponse extends BaseResponse {
    public Meta meta;
    public List<ConversationMessage> messages;
}
