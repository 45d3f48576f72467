/*
 * Card holding one Replies item for the detail reply list, typed VIEW_TYPE_DETAIL_REPLIES with a
 * zero divider.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.model.Replies;

public class PublishDetailRepliesCard extends BaseCard {
    public Replies replies;
    public PublishDetailRepliesCard(Replies replies) {
        super();
        this.type=VIEW_TYPE_DETAIL_REPLIES;
        this.replies=replies;
    }
}
