/*
 * Bare holder that just wraps a given item view, with no fields or binding.
 */
package com.calmevel.hyrz.model.my;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MySliderViewHolder extends RecyclerView.ViewHolder {

    public MySliderViewHolder(View itemView) {
        super(itemView);
    }
}
