/*
 * Holds a profile reply row's title and content text views, found by id once when the holder is
 * built.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;

public class MyProfileReplyViewHolder extends BaseViewHolder{
    public MyTextView title;
    public MyTextView content;

    public MyProfileReplyViewHolder(View itemView) {
        super(itemView);
        title = (MyTextView)itemView.findViewById(R.id.profile_reply_title);
        content = (MyTextView)itemView.findViewById(R.id.profile_reply_content);
    }
}
