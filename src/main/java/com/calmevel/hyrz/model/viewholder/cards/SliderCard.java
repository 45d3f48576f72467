/*
 * Divider-only card: height is stored as given, and color is a resource id resolved at
 * construction, R.color.light when omitted.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;

public class SliderCard extends BaseCard {
    public String title;

    public SliderCard(int dividerHeight) {
        this(dividerHeight,R.color.light);
    }
    public SliderCard(int dividerHeight,int color) {
        this.dividerHeight=dividerHeight;
        this.dividerColor= MainApplication.getApp().getResources().getColor(color);
        this.type=VIEW_TYPE_SLIDER;
    }
}
