/*
 * Holds the views of a receiver-side private-letter row: the avatar, the send time, and one view
 * for each kind of content (text, image, video, and audio with its duration text).
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;
import android.widget.LinearLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyVideoView;
import com.facebook.drawee.view.SimpleDraweeView;

public class PrivateLetterReceiverViewHolder extends BaseViewHolder{
    public SimpleDraweeView user_icon;
    public MyTextView text;
    public MyTextView send_time;
    public SimpleDraweeView iv_w_image;
    public MyVideoView video_view;
    public LinearLayout layout_audio;
    public MyTextView tv_audio_duration;

    public PrivateLetterReceiverViewHolder(View itemView) {
        super(itemView);
        user_icon = (SimpleDraweeView) itemView.findViewById(R.id.private_letter_user_icon);
        text = (MyTextView)itemView.findViewById(R.id.private_letter_text);
        send_time = (MyTextView)itemView.findViewById(R.id.send_time);
        // The image comes from iv_r_image; this row has no progress bar or send-failure icon.
        iv_w_image = (SimpleDraweeView) itemView.findViewById(R.id.iv_r_image);
        video_view = (MyVideoView) itemView.findViewById(R.id.video_view);
        layout_audio = (LinearLayout) itemView.findViewById(R.id.layout_audio);
        tv_audio_duration = (MyTextView) itemView.findViewById(R.id.tv_audio_duration);
    }
}
