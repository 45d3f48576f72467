/*
 * Row holder for a review reply. It finds the avatar, author, time and content views by id once,
 * so binding code can fill them directly.
 */
package com.calmevel.hyrz.model.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ReviewRepliesViewHolder extends RecyclerView.ViewHolder {

    public MyTextView author;
    public MyTextView time;
    public MyTextView content;
    public SimpleDraweeView avatar;


    /**
     * The lookups run at construction and cast the views, so the layout must use MyTextView and
     * SimpleDraweeView for these ids.
     */
    public ReviewRepliesViewHolder(View itemView) {
        super(itemView);

        avatar = (SimpleDraweeView) itemView.findViewById(R.id.review_replies_avatar);
        author = (MyTextView) itemView.findViewById(R.id.review_replies_author);
        time = (MyTextView) itemView.findViewById(R.id.review_replies_time);
        content = (MyTextView) itemView.findViewById(R.id.review_replies_content);

    }
}
