/*
 * Event that carries a single topic id through the app's event bus.
 */
package com.calmevel.hyrz.model.my;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class DeleteFavTopicEvent implements IEvent{

    public String topicId;

    public DeleteFavTopicEvent(String topicId) {
        this.topicId = topicId;
    }
}
