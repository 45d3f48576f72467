/*
 * Click callbacks for the banner and card items of a list. Each one is an empty default, so a
 * subclass overrides only the clicks it handles.
 */
package com.calmevel.hyrz.controller;

import com.calmevel.hyrz.model.viewholder.cards.BoardCard;
import com.calmevel.hyrz.model.viewholder.cards.NormalTitleCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.response.model.Banner;
import com.calmevel.hyrz.network.response.model.SpecialTopic;

public abstract class OnRvItemClickListener {

    public void onGalleryClick(Banner banner) {

    }

    public void onNormalTitleClick(NormalTitleCard normalTitleCard) {

    }

    public void onTopicCardClick(TopicCard topicCard) {

    }

    /**
     * Receives the SpecialTopic model itself, not a card view holder.
     */
    public void onSpecialTopicCardClick(SpecialTopic card) {
    }

    public void onBoardCardClick(BoardCard boardCard) {
    }
}
