/*
 * Shows the signed-in user's own topics or replies in a pull-to-refresh list, chosen by an int
 * intent extra (0 for topics, 1 for replies). onCreate wires the views and loads the first page.
 * Pull-to-refresh and the scroll listener both go through getData, which passes a null cursor for
 * a fresh load or the adapter's afterId for the next page of ten. Results go into the shared
 * MyProfileAdapter, whose hasMore and afterId fields drive paging. A TopicDeleteEvent subscription
 * prunes a deleted topic's card from that same adapter list while the screen is alive.
 */
package com.calmevel.hyrz.model.my;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.model.home.TopicDeleteEvent;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.UserRepliesRequest;
import com.calmevel.hyrz.network.request.UserTopicRequest;
import com.calmevel.hyrz.network.response.RepliesResponse;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyToolbar;

public class MyTopicAndReplyActivity extends BaseActivity {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView list;
    private LinearLayoutManager mLayoutManager;
    private MyProfileAdapter adapter;
    /**
     * Set only after a downward scroll, so the idle check below looks for the end of the list only
     * once the user has actually scrolled down. A first page that fits on screen does not page by
     * itself.
     */
    private boolean isHasMore;
    private MyTextView cue;
    /**
     * Read from the intent in onCreate. Any value other than 0 or 1 (the default is -1) leaves the
     * toolbar title unset, and getData then sends no request.
     */
    private int type;
    /**
     * Taken from the stored user info; used both to build the request and inside the task ids.
     */
    private String userId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_reply);
        cue = (MyTextView) findViewById(R.id.cue);
        userId = PreferencesStore.getInstance().getUserInfo().id;
        type = getIntent().getIntExtra("intent_my_type", -1);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swip_refresh);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.focus));
        MyToolbar myToolbar = (MyToolbar) findViewById(R.id.toolbar);
        if (type == 0) {
            myToolbar.setTitle(R.string.my_topic);
        } else if (type == 1) {
            myToolbar.setTitle(R.string.my_reply);
        }
        myToolbar.setNavigationIcon(R.mipmap.ic_back);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        list = (RecyclerView) findViewById(R.id.list);
        mLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(mLayoutManager);
        list.addOnScrollListener(onScrollListener);
        list.setItemAnimator(new DefaultItemAnimator());

        // Must exist before getData runs, because getData clears and fills adapter.list directly.
        adapter = new MyProfileAdapter(this, null);
        list.setAdapter(adapter);

        // A null afterId means a first-page load, which also clears any existing cards.
        getData(null);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hide the empty-state cue first; getData shows it again only if the refreshed
                // first page comes back empty.
                cue.setVisibility(View.GONE);
                getData(null);
            }
        });

        // From here on, topic deletions posted on the default bus reach the subscription field
        // below.
        EventBus.getDefault().register(subscription);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(subscription);
        super.onDestroy();
    }


    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only acts when scrolling has stopped and the user has scrolled down at least once.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isHasMore) {
                int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
                // True when the last card is visible: with 10 cards at positions 0 to 9, the last
                // visible position is 9, and 9 + 1 equals the item count of 10.
                if (lastVisibleItemPosition + 1 == mLayoutManager.getItemCount()) {
                    if (adapter.hasMore != null && adapter.hasMore.equals("true")) {
                        // Flipping hasMore to "false" before the delayed load stops further idle
                        // events from queuing duplicate requests; the adapter's setData presumably
                        // resets it from the next response.
                        adapter.hasMore = "false";
                        adapter.updateLoadStatus(MyProfileAdapter.LOAD_MORE);
                        // Shows the footer load state immediately, then fetches the next page
                        // after a 1000 ms delay using the adapter's current afterId cursor.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                getData(adapter.afterId);
                                adapter.updateLoadStatus(MyProfileAdapter.LOAD_END);
                            }
                        }, 1000);
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                isHasMore = true;
            }
        }
    };

    private void getData(final String afterId) {
        // A null cursor means a refresh or first load, so old cards are dropped before the new
        // page is appended.
        if (afterId == null) {
            adapter.list.clear();
            adapter.notifyDataSetChanged();
        }
        if (type == 0) {
            UserTopicRequest request = new UserTopicRequest(userId);
            // "after" carries the paging cursor (null on the first page), and "size" caps each
            // page at ten items.
            request.addParams("after", afterId);
            request.addParams("size", "10");
            new RequestLogic.Builder()
                    .setTaskId("users topics" + userId)
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<TopicsResponse>() {
                        @Override
                        protected void onResponse(TopicsResponse result) {
                            if (result.respCode == 0) {
                                // The cue is shown only for an empty first page; an empty later
                                // page is still handed to the adapter.
                                if (afterId == null && result.topics.isEmpty()) {
                                    cue.setVisibility(View.VISIBLE);
                                } else {
                                    adapter.setData(result, true);
                                }
                            }
                        }
                    }).build().execute();
        } else if (type == 1) {
            UserRepliesRequest request = new UserRepliesRequest(userId);
            request.addParams("after", afterId);
            request.addParams("size", "10");
            new RequestLogic.Builder()
                    .setTaskId("users replies" + userId)
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<RepliesResponse>() {
                        @Override
                        protected void onResponse(RepliesResponse result) {
                            if (result.respCode == 0) {
                                if (afterId == null && result.replies.isEmpty()) {
                                    cue.setVisibility(View.VISIBLE);
                                } else {
                                    adapter.setData(result, true);
                                }
                            }
                        }
                    }).build().execute();
        }
        // Runs right after the request is dispatched, so the refresh spinner is cleared without
        // waiting for the response.
        refreshLayout.setRefreshing(false);
    }

    /**
     * When a topic is deleted elsewhere, finds its TopicCard by id and removes it, along with the
     * SliderCard that directly follows it.
     */
    Subscription<TopicDeleteEvent> subscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent deleteEvent) {
            String topicId = deleteEvent.topic.id;
            for (BaseCard card : adapter.list) {
                if (card instanceof TopicCard) {
                    // The index is looked up before removal because the notify calls need the
                    // adapter position.
                    int pos = adapter.list.indexOf(card);
                    if (((TopicCard) card).topic.id.equals(topicId)) {
                        adapter.list.remove(pos);
                        adapter.notifyItemRemoved(pos);
                        // After the removal, the card that followed the deleted topic now sits at
                        // the same pos; if it is a SliderCard, it is removed too.
                        if (pos < adapter.list.size() && adapter.list.get(pos) instanceof SliderCard) {
                            adapter.list.remove(pos);
                            adapter.notifyItemRemoved(pos);

                            // Both cards are gone at this point, so an emptied list falls back to
                            // the empty-state cue.
                            if (adapter.list.isEmpty()) {
                                cue.setVisibility(View.VISIBLE);
                            }
                        }
                        // The loop ends at the match, as the list has changed under it.
                        break;
                    }
                }
            }
        }
    };
}
