/*
 * Event carrying one ConversationMessage; ChatFragment reacts by reloading conversations from
 * ConversationStore.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.utils.eventbus.IEvent;

public class ChatEvent implements IEvent {

    public ConversationMessage message;

    public ChatEvent(ConversationMessage message) {
        this.message = message;
    }
}
