/*
 * Event that hands a topic detail response to its subscribers on the event bus, stored by the
 * constructor.
 */
package com.calmevel.hyrz.model.boards;

import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.utils.eventbus.IEvent;

public class TopicUpdateEvent implements IEvent {

    public TopicDetailResponse response;

    public TopicUpdateEvent(TopicDetailResponse response) {
        this.response = response;
    }
}
