/*
 * Caches one board row's four views (icon, title, today count, total count), found once by id in
 * the constructor so an adapter can fill them on bind. The row layout must hold all four ids with
 * these view types, or the casts fail.
 */
package com.calmevel.hyrz.model.boards;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class NormalBoardViewHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView icon;
    public MyTextView title;
    public MyTextView todayCount;
    public MyTextView count;

    public NormalBoardViewHolder(View itemView){
        super(itemView);
        icon =  (SimpleDraweeView) itemView.findViewById(R.id.board_rv_item_img);
        title = (MyTextView) itemView.findViewById(R.id.board_rv_item_text);
        todayCount = (MyTextView) itemView.findViewById(R.id.board_rv_item_today_count);
        count = (MyTextView) itemView.findViewById(R.id.board_rv_item_count);
    }
}
