/*
 * Lists saved topic drafts. onCreate reads all drafts from TopicDatabase; with none it only shows
 * the cue text, with some it builds a DraftsAdapter and subscribes to DraftUpdateEvent. That
 * handler rereads the database and hands the fresh list to the adapter. The adapter calls
 * updateCue after removing the last draft, which shows the cue and posts DraftDeleteEvent.
 */
package com.calmevel.hyrz.model.my;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.persistence.TopicDatabase;
import com.calmevel.hyrz.persistence.TopicDraft;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyToolbar;

import java.util.List;

/**
 * 草稿箱
 */
public class DraftsActivity extends BaseActivity {

    private RecyclerView draft_list;
    private DraftsAdapter adapter;
    private LinearLayoutManager layoutManager;
    private List<TopicDraft> allDraft;
    private MyTextView cue;

    /**
     * Replaces the adapter's list with a fresh database read and redraws every row; adapter is
     * non-null here because the subscription is registered only after the adapter is built.
     */
    Subscription<DraftUpdateEvent> draftUpdateEventSubscription = new Subscription<DraftUpdateEvent>() {
        @Override
        public void handleMessage(DraftUpdateEvent baseEvent) {
            allDraft = TopicDatabase.getAllDraft();
            adapter.draftList = allDraft;
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drafts);
        cue = (MyTextView) findViewById(R.id.cue);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(getString(R.string.drafts));
        draft_list = (RecyclerView) findViewById(R.id.draft_list);

        layoutManager = new LinearLayoutManager(this);
        draft_list.setLayoutManager(layoutManager);
        allDraft = TopicDatabase.getAllDraft();
        // With no drafts the adapter stays null and no subscription is made, so DraftUpdateEvents
        // posted later do not reach this screen.
        if (allDraft.isEmpty()) {
            cue.setVisibility(View.VISIBLE);
        } else {
            adapter = new DraftsAdapter(allDraft, this);
            draft_list.setAdapter(adapter);
            draft_list.setItemAnimator(new DefaultItemAnimator());
            EventBus.getDefault().register(draftUpdateEventSubscription);
        }
    }

    /**
     * Called by DraftsAdapter when its list becomes empty; shows the cue over the empty list and
     * tells other subscribers through DraftDeleteEvent.
     */
    public void updateCue() {
        cue.setVisibility(View.VISIBLE);
        EventBus.getDefault().post(new DraftDeleteEvent());
    }
}
