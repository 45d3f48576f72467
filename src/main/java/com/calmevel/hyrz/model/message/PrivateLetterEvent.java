/*
 * Event carrying one conversation message and its channel. PrivateLetterFragment appends the
 * message to its list unless the current user sent it.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.utils.eventbus.IEvent;

public class PrivateLetterEvent implements IEvent {
    public String channel;
    public ConversationMessage message;
    public PrivateLetterEvent(String channel, ConversationMessage message) {
        this.channel = channel;
        this.message = message;
    }
}
