/*
 * Common base for the app's RecyclerView holders; it looks up two slider views that a subclass's
 * item layout may contain.
 */
package com.calmevel.hyrz.model.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.R;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder{
    /**
     * Either field is null when the item layout has no view with that id.
     */
    public View slider;
    public View sliderTop;

    public BaseViewHolder(View itemView) {
        super(itemView);
        slider = itemView.findViewById(R.id.item_slider);
        sliderTop = itemView.findViewById(R.id.item_slider_top);
    }
}
