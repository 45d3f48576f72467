package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.model.Topic;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

public class BoardCard extends BaseCard {
    public Topic topic;

    /**
     * dividerHeight is given in dp and converted to px here, e.g. 8 gives dp2px(8).
     */
    public BoardCard(Topic topic, int dividerHeight) {
        super();
        this.topic=topic;
        this.dividerHeight= DisplayMetricsTools.dp2px(dividerHeight);
        this.type=VIEW_TYPE_BOARD;
    }
    /**
     * Same as the other constructor with a 1 dp divider.
     */
    public BoardCard(Topic topic) {
        super();
        this.topic=topic;
        this.dividerHeight= DisplayMetricsTools.dp2px(1);
        this.type=VIEW_TYPE_BOARD;
    }

}
