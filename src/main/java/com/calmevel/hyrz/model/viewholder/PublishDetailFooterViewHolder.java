/*
 * Footer of a post detail page, holding an emoji area (container, button, icon and panel), five
 * reaction views, and comment and reviews text. The emoji panel starts hidden, so it only shows
 * once other code makes it visible. The reactions are typed as plain View, so any widget in the
 * layout can carry those ids.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;

public class PublishDetailFooterViewHolder extends BaseViewHolder {
    public LinearLayout emjContainer;
    public View emjBtn;
    public ImageView emjIcon;
    public View emjView;
    public View thumbup;
    public View thumbdown;
    public View joy;
    public View scream;
    public View think;

    public MyTextView time;
    public MyTextView comment;
    public MyTextView reviews;

    public PublishDetailFooterViewHolder(View itemView) {
        super(itemView);
        emjContainer = (LinearLayout) itemView.findViewById(R.id.post_detail_emoji_container);
        emjBtn = itemView.findViewById(R.id.post_detail_emoji_btn);
        emjIcon = (ImageView) itemView.findViewById(R.id.post_detail_emoji_icon);
        emjView = itemView.findViewById(R.id.post_detail_emoji_view);
        // Only the panel is hidden at construction; the emoji button, icon and container keep
        // their layout visibility.
        emjView.setVisibility(View.GONE);
        thumbup = itemView.findViewById(R.id.publish_detail_emoji_thumbup);
        thumbdown = itemView.findViewById(R.id.publish_detail_emoji_thumbdown);
        joy = itemView.findViewById(R.id.publish_detail_emoji_joy);
        scream = itemView.findViewById(R.id.publish_detail_emoji_scream);
        think = itemView.findViewById(R.id.publish_detail_emoji_think);

        comment = (MyTextView) itemView.findViewById(R.id.post_detail_comment);
        reviews = (MyTextView) itemView.findViewById(R.id.post_detail_reviews);
    }
}
