/*
 * Hosts the favourite-topics list. It wires a RecyclerView to FavTopicAdapter, loads page 1 on
 * creation and on pull-to-refresh, and loads further pages when scrolling stops at the footer.
 * Each response goes through requestFavTopic, which hands the data to the adapter or, for an empty
 * first page, asks FavTopicActivity to show its cue. It also listens on the event bus for deleted
 * topics and removes the matching card and its spacer from the adapter's list.
 */
package com.calmevel.hyrz.model.my;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.model.home.TopicDeleteEvent;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.FavTopicRequest;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

public class FavTopicFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout refreshLayout;
    private FavTopicAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set by any downward scroll. Load-more is only considered after the user has scrolled down at
     * least once.
     */
    private boolean isHasMore;
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                isHasMore = true;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // A load is triggered only when scrolling comes to rest. "Last visible index + 1
            // equals item count" means the footer row is on screen.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isHasMore) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                if (lastVisibleItem + 1 == mLayoutManager.getItemCount()) {
                    if (adapter.hasMore != null && adapter.hasMore.equals("true")) {
                        // The flag is set to "false" before loading, so further idle events cannot
                        // start a second load. setTopics writes the server's value back when the
                        // page arrives.
                        adapter.hasMore = "false";
                        adapter.updateLoadStatus(FavTopicAdapter.LOAD_MORE);
                        // Waits 1000 ms with the footer animating before requesting the next page.
                        // LOAD_END is set right after the request is issued, not in its listener.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                requestFavTopic(adapter.nextPage);
                                adapter.updateLoadStatus(FavTopicAdapter.LOAD_END);
                            }
                        }, 1000);
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.sr_new);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_new);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(onScrollListener);
        // The activity is passed as the adapter's context, which the adapter casts to
        // FavTopicActivity when its list empties.
        adapter = new FavTopicAdapter(getActivity());
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestFavTopic(1);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The subscription is registered before the first load, so delete events can reach the
        // adapter from the start.
        EventBus.getDefault().register(subscription);
        requestFavTopic(1);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(subscription);
        super.onDestroyView();
    }

    /**
     * Sends page and per_page as strings. FavTopicAdapter.setTopics parses both back out of the
     * request, so these keys and the numeric format must stay as they are.
     */
    private void requestFavTopic(final int page) {
        FavTopicRequest request = new FavTopicRequest();
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("favorited_topics " + page)
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse response) {
                        // A reply that comes after the fragment has left its activity is dropped.
                        if (getActivity() == null) return;
                        if (response.respCode == 0) {
                            // An empty first page shows the cue without touching the adapter, so
                            // any cards shown earlier stay in its list.
                            if (page == 1 && response.topics.isEmpty()) {
                                FavTopicActivity favTopicActivity = (FavTopicActivity) getActivity();
                                favTopicActivity.updateCue();
                            } else {
                                adapter.setTopics(response);
                            }
                        }
                        // The refresh spinner is stopped whatever the response code was.
                        refreshLayout.setRefreshing(false);
                    }
                }).build().execute();
    }

    /**
     * Looks for the TopicCard with the deleted topic's id, removes it, and removes the spacer that
     * follows it. The loop stops after the first match, once the list has changed.
     */
    Subscription<TopicDeleteEvent> subscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent topicDeleteEvent) {
            String id = topicDeleteEvent.topic.id;
            for (BaseCard card : adapter.list) {
                if (card instanceof TopicCard) {
                    // The index is taken before the id comparison because the removals below need
                    // the card's position, not the card.
                    int index = adapter.list.indexOf(card);
                    if (((TopicCard) card).topic.id.equals(id)) {
                        adapter.list.remove(index);
                        adapter.notifyItemRemoved(index);
                        if (index < adapter.list.size() && adapter.list.get(index) instanceof SliderCard) {
                            adapter.list.remove(index);
                            adapter.notifyItemRemoved(index);
                        }
                        break;
                    }
                }
            }
        }
    };
}
