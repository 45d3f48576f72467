/*
 * Row whose LinearLayout children are replaced through removeAll and addView, with the layout
 * itself kept private.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calmevel.hyrz.R;

public class SpecialTopicViewHolder extends BaseViewHolder{
    private LinearLayout layout;

    public SpecialTopicViewHolder(View itemView) {
        super(itemView);
        layout = (LinearLayout)itemView.findViewById(R.id.topic_item_hsv);
    }

    /**
     * Call this before adding, so a recycled row does not keep the views of its previous item.
     */
    public void removeAll(){
        layout.removeAllViews();
    }

    public void addView(View v,ViewGroup.LayoutParams lp){
        layout.addView(v,lp);
    }
}
