/*
 * Holds the views of one notification row, looked up once when the holder is created and then
 * reused on every bind. Each cast needs the layout's view at that id to be of the cast type.
 * avatar_lt, avatar_rt, avatar_lb and avatar_rb take the first through fourth notifier avatars in
 * that order when a reaction notification has more than one notifier. container receives the
 * reaction chips.
 */
package com.calmevel.hyrz.model.message;

import android.view.View;
import android.widget.LinearLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class NotificationItemViewHolder extends BaseViewHolder {
    public SimpleDraweeView avatar;
    public MyTextView title;
    public MyTextView content;
    public MyTextView time;
    public LinearLayout container;

    public View avatarContainer;

    public SimpleDraweeView avatar_lt,avatar_rt,avatar_lb,avatar_rb;
    public NotificationItemViewHolder(View itemView) {
        super(itemView);
        avatar = (SimpleDraweeView) itemView.findViewById(R.id.message_item_avatar);
        title = (MyTextView) itemView.findViewById(R.id.message_item_name);
        content = (MyTextView) itemView.findViewById(R.id.message_item_content);
        time = (MyTextView) itemView.findViewById(R.id.message_item_time);
        container = (LinearLayout) itemView.findViewById(R.id.message_item_reaction_container);

        avatarContainer= itemView.findViewById(R.id.message_item_avatar_container);
        avatar_lt= (SimpleDraweeView) itemView.findViewById(R.id.message_item_avatar_lt);
        avatar_rt= (SimpleDraweeView) itemView.findViewById(R.id.message_item_avatar_rt);
        avatar_lb= (SimpleDraweeView) itemView.findViewById(R.id.message_item_avatar_lb);
        avatar_rb= (SimpleDraweeView) itemView.findViewById(R.id.message_item_avatar_rb);
    }
}
