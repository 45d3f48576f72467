/*
 * Hosts the detail screen for one board. It sets up a toolbar whose back button finishes the
 * activity and shows an optional title from the launching intent. It then adds one
 * BoardContentFragment into the content container, which reads the board id and title from this
 * activity's intent itself.
 */
package com.calmevel.hyrz.model.boards;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyToolbar;

public class BoardContentActivity extends BaseActivity {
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

        // This key is spelled the same way where BoardFragment puts it, so both places must change
        // together.
        String title = getIntent().getStringExtra("intent_toolbar_titile");
        if (!StringUtils.isEmpty(title))
        {
            MyTextView textView=(MyTextView)findViewById(R.id.toolbar_title);
            textView.setText(title);
        }

        // No arguments are passed; the fragment gets its board id and title through
        // getActivity().getIntent(). A recreated activity keeps the fragment restored with it.
        if (savedInstanceState == null) {
            BaseFragment baseFragment = (BaseFragment) Fragment.instantiate(MainApplication.getApp(), BoardContentFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, baseFragment, BoardContentFragment.class.getName()).show(baseFragment).commitAllowingStateLoss();
        }
    }

}
