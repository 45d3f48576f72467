/*
 * Search-result row for a user, holding the avatar as a Fresco SimpleDraweeView that can load an
 * image from a URI, and the name text.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class SearchUserViewHolder extends BaseViewHolder{
    public SimpleDraweeView search_user_avatar;
    public MyTextView search_user_name;
    public SearchUserViewHolder(View itemView) {
        super(itemView);
        search_user_avatar = (SimpleDraweeView)itemView.findViewById(R.id.search_user_avatar);
        search_user_name = (MyTextView)itemView.findViewById(R.id.search_user_name);
    }
}
