package com.calmevel.hyrz.controller;

import com.calmevel.hyrz.utils.eventbus.IEvent;

/**
 * Unread-state event: false shows HomeActivity's badge, true hides it.
 */
public class NotiComeEvent implements IEvent {
    public boolean isRead;

    public NotiComeEvent(boolean isRead ){
        this.isRead = isRead;
    }
}
