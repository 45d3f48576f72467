/*
 * Header row of the profile screen, holding the edit button, avatar, name, tag, level, post and
 * reply views, all looked up once at construction.
 */
package com.calmevel.hyrz.model.viewholder;

import android.graphics.PorterDuff;
import android.view.View;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyButton;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyProfileHeadViewHolder extends BaseViewHolder{
    public MyButton edit;
    public SimpleDraweeView avatar;
    public MyTextView name;
    public MyTextView tag;
    public MyTextView level;
    public MyTextView post;
    public MyTextView reply;

    public MyProfileHeadViewHolder(final View itemView) {
        super(itemView);
        edit = (MyButton)itemView.findViewById(R.id.profile_edit_btn);
        // SRC mode draws the filter colour in place of the background's own pixels, so the button
        // background turns solid black. The colour is read through the application's resources
        // rather than the item view's context, and getBackground must return a drawable here.
        edit.getBackground().setColorFilter(MainApplication.getApp().getResources().getColor(R.color.black), PorterDuff.Mode.SRC);
        avatar = (SimpleDraweeView)itemView.findViewById(R.id.profile_avatar);
        name = (MyTextView)itemView.findViewById(R.id.profile_name);
        tag = (MyTextView)itemView.findViewById(R.id.profile_tag);
        level = (MyTextView)itemView.findViewById(R.id.profile_level);
        post = (MyTextView)itemView.findViewById(R.id.profile_post);
        reply = (MyTextView)itemView.findViewById(R.id.profile_reply);
    }
}
