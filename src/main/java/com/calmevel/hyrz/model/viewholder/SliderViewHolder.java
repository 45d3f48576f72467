/*
 * Row holding one slider view, found by item_slider_view apart from the base class's sliders.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;

import com.calmevel.hyrz.R;

public class SliderViewHolder extends BaseViewHolder{
    public View sliderView;
    public SliderViewHolder(View itemView) {
        super(itemView);
        sliderView = itemView.findViewById(R.id.item_slider_view);
    }
}
