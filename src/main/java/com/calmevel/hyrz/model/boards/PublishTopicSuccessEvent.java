/*
 * Event that carries a topic detail response through the event bus; the constructor only stores
 * it.
 */
package com.calmevel.hyrz.model.boards;

import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.utils.eventbus.IEvent;

public class PublishTopicSuccessEvent implements IEvent {

    public TopicDetailResponse response;

    public PublishTopicSuccessEvent(TopicDetailResponse response) {
        this.response = response;
    }
}
