/*
 * Event whose ready flag the editor sets from the title's trimmed length.
 */
package com.calmevel.hyrz.model.boards;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class PublishBoardEvent implements IEvent {

    public boolean ready;

    public PublishBoardEvent(boolean ready) {
        this.ready = ready;
    }
}
