/*
 * Holds offline conversation messages and their Meta record, the same two fields
 * PrivateMessageResponse has; both start null.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.network.response.model.Meta;

import java.util.List;

public class OffLineMessageResponse extends BaseResponse {

    public Meta meta;
    public List<ConversationMessage> messages;

}
