/*
 * Card for one Topic in a list, typed VIEW_TYPE_TOPIC, with a 1 dp divider converted to pixels by
 * dp2px.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.model.Topic;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

public class TopicCard extends BaseCard {
    public Topic topic;

    public TopicCard(Topic topic) {
        super();
        this.type=VIEW_TYPE_TOPIC;
        this.dividerHeight= DisplayMetricsTools.dp2px(1);
        this.topic=topic;
    }
}
