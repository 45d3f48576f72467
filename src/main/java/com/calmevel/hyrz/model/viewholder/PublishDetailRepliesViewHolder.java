/*
 * Row for one reply on a post detail page: avatar, author, floor, content and time text. It also
 * has a reply container LinearLayout and a main-floor view, all looked up when the holder is
 * built.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;
import android.widget.LinearLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class PublishDetailRepliesViewHolder extends BaseViewHolder{
    /**
     * Typed as a plain View, so any widget in the layout can carry the main-floor id.
     */
    public View mainFloor;
    public SimpleDraweeView avatar;
    public MyTextView author;
    public MyTextView floor;
    public MyTextView content;
    public MyTextView time;

    public LinearLayout replyContainer;

    public PublishDetailRepliesViewHolder(View itemView) {
        super(itemView);
        avatar = (SimpleDraweeView) itemView.findViewById(R.id.post_detail_reply_avatar);
        author = (MyTextView) itemView.findViewById(R.id.post_detail_reply_name);
        floor = (MyTextView) itemView.findViewById(R.id.post_detail_reply_floor);
        content = (MyTextView) itemView.findViewById(R.id.post_detail_reply_content);
        time = (MyTextView) itemView.findViewById(R.id.post_detail_reply_time);

        // The container is a LinearLayout, so child views can be added to it while binding.
        replyContainer = (LinearLayout) itemView.findViewById(R.id.post_detail_reply_container);
        mainFloor = itemView.findViewById(R.id.post_detail_reply_main_floor);
    }
}
