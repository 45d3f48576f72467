/*
 * Footer card for the topic detail screen, keeping the whole TopicDetailResponse and the base zero
 * divider.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.TopicDetailResponse;

public class PublishDetailFooterCard extends BaseCard {
    public TopicDetailResponse body;
    public PublishDetailFooterCard(TopicDetailResponse body) {
        super();
        this.type=VIEW_TYPE_DETAIL_FOOTER;
        this.body=body;
    }
}
