/*
 * Row model for a replies list that pairs a Replies item with its row kind: root, sub, or footer
 * (-1).
 */
package com.calmevel.hyrz.model.home;

import com.calmevel.hyrz.network.response.model.Replies;

public class ReviewRepliesCard {

    public static final int TYPE_ROOT = 0;
    public static final int TYPE_SUB = 1;
    public static final int TYPE_FOOTER = -1;

    public Replies replies;
    public int type;

    public ReviewRepliesCard(Replies replies, int type) {
        this.replies = replies;
        this.type = type;
    }
}
