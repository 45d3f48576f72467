/*
 * Header row of a post detail page with the title, author avatar, author name, author alias and
 * time. Each is found by id once when the holder is built, so binding does not repeat the lookups.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class PublishDetailHeaderViewHolder extends BaseViewHolder{
    public MyTextView title;
    public SimpleDraweeView avatar;
    public MyTextView author;
    public MyTextView alias;
    public MyTextView time;

    public PublishDetailHeaderViewHolder(View itemView) {
        super(itemView);
        title = (MyTextView)itemView.findViewById(R.id.post_detail_title);
        avatar = (SimpleDraweeView) itemView.findViewById(R.id.post_detail_avatar);
        author = (MyTextView) itemView.findViewById(R.id.post_detail_author);
        alias = (MyTextView) itemView.findViewById(R.id.post_detail_author_alias);
        time = (MyTextView) itemView.findViewById(R.id.post_detail_time);
    }
}
