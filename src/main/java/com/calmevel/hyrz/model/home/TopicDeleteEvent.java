/*
 * Event object that carries a TopicDetailResponse through the app's EventBus to its subscribers.
 */
package com.calmevel.hyrz.model.home;

import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.utils.eventbus.IEvent;

public class TopicDeleteEvent implements IEvent {
    public TopicDetailResponse topic;
    public TopicDeleteEvent(TopicDetailResponse topicDetailResponse){
        this.topic=topicDetailResponse;
    }
}
