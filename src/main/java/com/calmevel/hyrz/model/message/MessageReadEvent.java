/*
 * Carries the row position whose unread count ChatFragment clears; -1 leaves everything unchanged.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class MessageReadEvent implements IEvent {

    public int position;

    public MessageReadEvent(int position) {
        this.position = position;
    }
}
