/*
 * Event-bus event that holds a single delete flag, set at construction.
 */
package com.calmevel.hyrz.model.home;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class RepliesDeleteEvent implements IEvent {

    private boolean isDelete;


    public RepliesDeleteEvent(boolean dele) {
        this.isDelete = dele;
    }
}
