/*
 * Keeps references to the views of one list row so an adapter can bind its icon, title, status
 * text, the two arrow images and the switch. The references are looked up once, when the holder is
 * built, rather than on every bind.
 */
package com.calmevel.hyrz.model.my;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;

public class MyItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public ImageView hasMore;
    public MyTextView title;
    public MyTextView status;
    public ImageView iv_enter;
    public Switch sw;

    /**
     * Each lookup is cast to the type the row layout is expected to use. Under Android's
     * findViewById, an id missing from the inflated row leaves that field null.
     */
    public MyItemViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.my_item_icon);
        hasMore = (ImageView) itemView.findViewById(R.id.iv_has_more);
        title = (MyTextView) itemView.findViewById(R.id.my_item_title);
        status = (MyTextView) itemView.findViewById(R.id.my_item_status);
        iv_enter = (ImageView) itemView.findViewById(R.id.iv_enter);
        sw = (Switch) itemView.findViewById(R.id.sw);
    }
}
