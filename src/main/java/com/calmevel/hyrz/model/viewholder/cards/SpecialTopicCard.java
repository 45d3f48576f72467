/*
 * Wraps a whole SpecialTopicsResponse in one list item of type VIEW_TYPE_SPECIAL_TOPIC, with a
 * divider of dp2px(1) pixels.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.SpecialTopicsResponse;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

public class SpecialTopicCard extends BaseCard {
    //推荐话题的数据
    public SpecialTopicsResponse topicsResponse;
    public SpecialTopicCard(SpecialTopicsResponse topicsResponse) {
        super();
        this.type=VIEW_TYPE_SPECIAL_TOPIC;
        this.topicsResponse=topicsResponse;
        this.dividerHeight=DisplayMetricsTools.dp2px(1);
    }
}
