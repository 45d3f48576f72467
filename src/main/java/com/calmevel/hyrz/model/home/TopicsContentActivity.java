/*
 * Shows TopicsContentFragment under a toolbar whose back icon closes the activity. The title comes
 * from an intent extra, and the fragment is added on first creation; a recreated activity gets it
 * back from the fragment manager.
 */
package com.calmevel.hyrz.model.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.views.MyToolbar;

public class TopicsContentActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_detail);

        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A missing or empty title leaves the toolbar with whatever title it already has.
        String title = getIntent().getStringExtra("intent_toolbar_titile");
        if (!StringUtils.isEmpty(title)) {
            toolbar.setTitle(title);
        }
        // The fragment is created through the application context and added with its class name as
        // the tag. commitAllowingStateLoss lets the commit proceed even after state has been
        // saved.
        if (savedInstanceState == null) {
            BaseFragment fragment = (BaseFragment) Fragment.instantiate(MainApplication.getApp(), TopicsContentFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, fragment, TopicsContentFragment.class.getName()).show(fragment).commitAllowingStateLoss();
        }
    }
}
