/*
 * Header card for the topic detail screen, holding the whole TopicDetailResponse with no divider
 * height set.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.TopicDetailResponse;

public class PublishDetailHeaderCard extends BaseCard {
    public TopicDetailResponse body;
    public PublishDetailHeaderCard(TopicDetailResponse body) {
        super();
        this.type=VIEW_TYPE_DETAIL_HEADER;
        this.body=body;
    }
}
