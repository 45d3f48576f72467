/*
 * Looks up the views of one chat row from chat_item_viewholder once per holder, so ChatAdapter can
 * set avatar, name, preview, time and unread badge on each bind without repeated findViewById
 * calls.
 */
package com.calmevel.hyrz.model.message;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class ChatItemViewHolder extends BaseViewHolder {

    public SimpleDraweeView avatar;
    public MyTextView name;
    public MyTextView content;
    public MyTextView time;
    /**
     * Badge whose visibility and count ChatAdapter sets on every bind.
     */
    public MyTextView tv_unread_count;

    public ChatItemViewHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.chat_item_avatar);
        name = itemView.findViewById(R.id.chat_item_name);
        time = itemView.findViewById(R.id.chat_item_time);
        content = itemView.findViewById(R.id.chat_item_content);
        tv_unread_count = itemView.findViewById(R.id.tv_unread_count);
    }
}
