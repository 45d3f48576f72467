/*
 * Event carrying one ConversationMessage, passing the message to be sent again through the event
 * bus.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.utils.eventbus.IEvent;

public class ReSendMessageEvent implements IEvent{
    public ConversationMessage message;
    public ReSendMessageEvent(ConversationMessage message){
        this.message = message;
    }
}
