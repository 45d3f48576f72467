/*
 * Holds the header row's avatar, name and action text views. They are looked up once from the
 * inflated layout, so MyFragment's adapter can fill them on every bind without searching again.
 */
package com.calmevel.hyrz.model.my;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyHeaderViewHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView avatar;
    public MyTextView name;
    public MyTextView op;

    public MyHeaderViewHolder(View itemView) {
        super(itemView);
        avatar = (SimpleDraweeView) itemView.findViewById(R.id.fragment_my_avatar);
        name = (MyTextView) itemView.findViewById(R.id.fragment_my_name);
        op = (MyTextView) itemView.findViewById(R.id.fragment_my_op);
    }
}
