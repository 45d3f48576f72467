/*
 * Shows the latest-replied topics, ten per page, in a swipe-to-refresh list backed by
 * ReplyAdapter. Page 1 loads when the view is created and on each pull to refresh. When the user
 * scrolls down to the footer and the adapter's hasMore is "true", the adapter's nextPage loads
 * after a one-second delay. The fragment also listens on the event bus for TopicDeleteEvent,
 * registered in onViewCreated and unregistered in onDestroyView, and removes the deleted topic's
 * card and its spacer.
 */
package com.calmevel.hyrz.model.home;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.TopicsRequest;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

public class ReplyFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ReplyAdapter mAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Becomes true when the first response arrives; checkTop does nothing before then.
     */
    private boolean init = false;

    /**
     * Set once the user has scrolled down, so the list settling without a downward scroll doesn't
     * start paging.
     */
    private boolean isLoadMore;

    private int lastdy;
    private int disy;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reply, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sr_reply);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_reply);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ReplyAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(onScrollListener);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestReply(1);
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        EventBus.getDefault().register(subscription);
        requestReply(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(subscription);
    }


    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Paging is checked only when scrolling settles and the last visible row is the
            // footer, which is the final adapter position.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isLoadMore) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                if (lastVisibleItem + 1 == mLayoutManager.getItemCount()) {
                    if (null != mAdapter.hasMore && mAdapter.hasMore.equals("true")) {
                        // Cleared at once so later idle events can't queue the same page again;
                        // setTopics restores it from the next response's meta.more.
                        mAdapter.hasMore = "false";
                        mAdapter.updateLoadStatus(ReplyAdapter.LOAD_MORE);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                requestReply(mAdapter.nextPage);
                                // LOAD_END is set right after the request is issued, not when its
                                // response arrives.
                                mAdapter.updateLoadStatus(ReplyAdapter.LOAD_END);
                            }
                        }, 1000);
                    } else {
                        // With no more pages, the footer animation is stopped instead.
                        mAdapter.updateLoadStatus(ReplyAdapter.LOAD_END);
                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                isLoadMore = true;
            }
        }
    };

    Subscription<TopicDeleteEvent> subscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent event) {
            String topic_id = event.topic.id;

            for (BaseCard card :mAdapter.list) {
                if(! (card instanceof TopicCard)) continue;
                // List index equals adapter position, because the footer comes after every card.
                int index = mAdapter.list.indexOf(card);
                TopicCard tc = (TopicCard)card;

                if (tc.topic.id.equals(topic_id)) {
                    mAdapter.list.remove(index);
                    mAdapter.notifyItemRemoved(index);
                    // After the removal the next entry has shifted into index. If it is the
                    // topic's spacer it is removed as well, and the search ends.
                    if (mAdapter.list.get(index) instanceof SliderCard) {
                        mAdapter.list.remove(index);
                        mAdapter.notifyItemRemoved(index);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Resets disy to 0 when the first row sits exactly at the top of the list; does nothing until
     * the first response has set init.
     */
    public void checkTop() {
        if (init) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int position = linearLayoutManager.findFirstVisibleItemPosition();
            View firstView = mRecyclerView.getChildAt(0);
            boolean isFirst = false;

            if (position == 0 && firstView.getTop() == 0) isFirst = true;

            if (isFirst) disy = 0;
        }
    }

    private void requestReply(int page) {
        final TopicsRequest request = new TopicsRequest();
        request.addParams("type", "latest_replied");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("home_reply")
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse result) {

                        // On success, setTopics replaces the list for page 1 and appends for later
                        // pages. The spinner stops and init is set even when respCode is not 0.
                        if (result.respCode == 0) {
                            mAdapter.setTopics(result);
                        }
                        refreshLayout.setRefreshing(false);
                        init = true;
                    }
                })
                .build()
                .execute();
    }
}
