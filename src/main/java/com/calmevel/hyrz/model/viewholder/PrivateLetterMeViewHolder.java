/*
 * Holds the views of a private-letter row. Unlike the receiver row, it also has a progress bar and
 * a send-failure icon. Beside the time and avatar, it has one view for each kind of content: text,
 * image, video, and audio with its duration. Every view is looked up once at construction.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyVideoView;
import com.facebook.drawee.view.SimpleDraweeView;

public class PrivateLetterMeViewHolder extends BaseViewHolder{
    public ProgressBar progress;
    public MyTextView text;
    public MyTextView send_time;
    public ImageView send_failure;
    public SimpleDraweeView user_icon;
    public SimpleDraweeView iv_w_image;
    public MyVideoView video_view;
    public LinearLayout layout_audio;
    public MyTextView tv_audio_duration;

    public PrivateLetterMeViewHolder(View itemView) {
        super(itemView);
        progress = (ProgressBar)itemView.findViewById(R.id.progress);
        text = (MyTextView)itemView.findViewById(R.id.private_letter_text);
        send_time = (MyTextView)itemView.findViewById(R.id.send_time);
        send_failure = (ImageView) itemView.findViewById(R.id.private_letter_send_failure);
        user_icon = (SimpleDraweeView) itemView.findViewById(R.id.private_letter_user_icon);
        // The image comes from iv_m_image while the receiver row uses iv_r_image; the video and
        // audio ids are the same in both rows.
        iv_w_image = (SimpleDraweeView) itemView.findViewById(R.id.iv_m_image);
        video_view = (MyVideoView) itemView.findViewById(R.id.video_view);
        layout_audio = (LinearLayout) itemView.findViewById(R.id.layout_audio);
        tv_audio_duration = (MyTextView) itemView.findViewById(R.id.tv_audio_duration);
    }
}
