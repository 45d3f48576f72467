/*
 * Event-bus message that bundles two flags, closed and favorited, with a board id and an ownId
 * string, all stored as given.
 */
package com.calmevel.hyrz.model.home;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class MenuSetEvent implements IEvent {
    public boolean closed;
    public boolean favorited;
    public String boardId;
    public String ownId;

    public MenuSetEvent(boolean closed, boolean favorited, String boardId, String ownId) {
        this.closed = closed;
        this.favorited = favorited;
        this.boardId = boardId;
        this.ownId = ownId;
    }
}
