/*
 * Wraps one SearchTopic but reuses VIEW_TYPE_TOPIC, the same type as TopicCard, with a 1 dp
 * divider.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.model.SearchTopic;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

public class SearchTopicCard extends BaseCard {
    public SearchTopic topic;

    public SearchTopicCard(SearchTopic topic) {
        super();
        this.type=VIEW_TYPE_TOPIC;
        this.dividerHeight= DisplayMetricsTools.dp2px(1);
        this.topic=topic;
    }
}
