/*
 * Picks a user to mention with "@". The screen hosts SearchUserFragment with the caller's
 * "intent_at_tag"; the fragment reads "intent_topic_id" from this activity's intent itself, lists
 * the topic's repliers, and on a click posts AtChooseEvent and finishes this activity. Every change
 * of the search box text is posted as a SearchEditEvent, which the fragment turns into a user search.
 */
package com.calmevel.hyrz.model.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.controller.SearchEditEvent;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.views.MyToolbar;

public class AtChooseActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_at_choose);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        EditText input = (EditText) findViewById(R.id.at_choose_edit);
        input.addTextChangedListener(watcher);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_content, SearchUserFragment.newInstance(getIntent().getIntExtra("intent_at_tag", 0)))
                    .commit();
        }
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // As with the home search box, every edit, clearing included, posts the full text.
            EventBus.getDefault().post(new SearchEditEvent(s.toString()));
        }
    };
}
