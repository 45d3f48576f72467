/*
 * Card with no payload; its divider height is stored exactly as passed, with no dp2px, and its
 * color becomes activity_bg.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;

public class MyProfileHeadCard extends BaseCard {
    //个人中心头部
    public MyProfileHeadCard(int dividerHeight) {
        this.dividerHeight=dividerHeight;
        this.dividerColor= MainApplication.getApp().getResources().getColor(R.color.activity_bg);
        this.type=VIEW_TYPE_MY_PROFILE_HEAD;
    }
}
