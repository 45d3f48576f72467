/*
 * Event sent through IEvent that carries a type string, a PublishReplyResponse and an int floor,
 * all public fields set once by the constructor.
 */
package com.calmevel.hyrz.model.home;

import com.calmevel.hyrz.network.response.PublishReplyResponse;
import com.calmevel.hyrz.utils.eventbus.IEvent;

public class PublishSuccessEvent implements IEvent {
    public String type;
    public PublishReplyResponse rep;
    public int floor;

    public PublishSuccessEvent(String type, PublishReplyResponse rep, int floor) {
        this.type = type;
        this.rep = rep;
        this.floor = floor;
    }
}
