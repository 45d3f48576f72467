/*
 * Shows the starred topics: a toolbar whose back arrow finishes the activity, and a
 * FavTopicFragment added into fragment_content. commitAllowingStateLoss lets the transaction go
 * through even after state has been saved. updateCue only reveals the cue label, like
 * DraftsActivity's version but without posting an event.
 */
package com.calmevel.hyrz.model.my;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyToolbar;

public class FavTopicActivity extends BaseActivity {

    private MyTextView cue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_starred);
        cue = (MyTextView) findViewById(R.id.cue);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(getString(R.string.starred));
        // Fragment.instantiate builds the fragment from its class name through its no-argument
        // constructor. A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FavTopicFragment fragment = (FavTopicFragment) Fragment
                    .instantiate(MainApplication.getApp(), FavTopicFragment.class.getName());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_content, fragment, FavTopicFragment.class.getName())
                    .show(fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Makes the cue text visible; it is never hidden again here.
     */
    public void updateCue() {
        cue.setVisibility(View.VISIBLE);
    }
}
