/*
 * Card wrapping one Replies item of type VIEW_TYPE_MY_PROFILE_REPLY, with a divider of dp2px(1)
 * pixels.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.network.response.model.Replies;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

public class MyProfileReplyCard extends BaseCard {
    public Replies replies;
    public MyProfileReplyCard(Replies replies) {
        super();
        this.replies=replies;
        this.type=VIEW_TYPE_MY_PROFILE_REPLY;
        this.dividerHeight= DisplayMetricsTools.dp2px(1);
        // Reassigns the same light color the base already sets, so the result matches the default.
        this.dividerColor= MainApplication.getApp().getResources().getColor(R.color.light);
    }
}
