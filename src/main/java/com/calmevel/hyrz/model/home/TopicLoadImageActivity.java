/*
 * Full-screen viewer for an image tapped in a topic body. The URL arrives in "intent_img_click" and
 * the size the page reported in "intent_img_width" / "intent_img_height" (Integer objects), which
 * give the view its aspect ratio before Fresco has loaded the picture. The image spans the screen
 * width and scrolls when it is taller than the screen; a tap anywhere closes the viewer.
 */
package com.calmevel.hyrz.model.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;

public class TopicLoadImageActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_load_image);
        String url = getIntent().getStringExtra("intent_img_click");
        // The extras were put as Integer (Serializable); getIntExtra still reads them.
        int width = getIntent().getIntExtra("intent_img_width", 0);
        int height = getIntent().getIntExtra("intent_img_height", 0);
        SimpleDraweeView img = (SimpleDraweeView) findViewById(R.id.topic_image);
        // Without a reported size the image is shown in a square.
        img.setAspectRatio(width > 0 && height > 0 ? (float) width / height : 1f);
        img.setImageURI(url);
        findViewById(R.id.topic_image_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
