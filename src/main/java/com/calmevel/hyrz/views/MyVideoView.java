package com.calmevel.hyrz.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calmevel.hyrz.utils.ImageUtil;

/**
 * Video message bubble: the cover image of a clip with a play mark over it. It does not play;
 * the click listener set by the adapter opens the player.
 */
public class MyVideoView extends FrameLayout {

    private ImageView cover;

    public MyVideoView(Context context) {
        this(context, null);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cover = new ImageView(context);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageView play = new ImageView(context);
        play.setImageResource(android.R.drawable.ic_media_play);
        addView(play, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Shows the local .jpg at path as the cover; "" clears the cover of a recycled row.
     */
    public void setThumb(String path) {
        if ("".equals(path)) {
            cover.setImageDrawable(null);
        } else {
            cover.setImageBitmap(ImageUtil.loadBitmap(path, 640, 640));
        }
    }
}
