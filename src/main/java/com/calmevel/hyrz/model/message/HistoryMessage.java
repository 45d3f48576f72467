/*
 * Plain holder exposing a list of ConversationMessage objects as one public field.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.network.response.model.ConversationMessage;

import java.util.List;

public class HistoryMessage {

    public List<ConversationMessage> messages;
}
