/*
 * Holds the avatar, author, time and content views of one sub-reply row, looked up once by id so
 * binding code can set them directly.
 */
package com.calmevel.hyrz.model.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ReviewSubRepliesViewHolder extends RecyclerView.ViewHolder {

    public SimpleDraweeView avatar;
    public MyTextView author, time, content;

    public ReviewSubRepliesViewHolder(View itemView) {
        super(itemView);
        avatar = (SimpleDraweeView) itemView.findViewById(R.id.review_sub_replies_avatar);
        author = (MyTextView) itemView.findViewById(R.id.review_sub_replies_author);
        time = (MyTextView) itemView.findViewById(R.id.review_sub_replies_time);
        content = (MyTextView) itemView.findViewById(R.id.review_sub_replies_content);
    }
}
