/*
 * Shows the latest topics in a pull-to-refresh list that loads ten topics per page. onCreateView
 * wires the RecyclerView, its NewAdapter and the refresh gesture. onViewCreated then registers the
 * delete subscription and loads page 1. Every load goes through requestLatest, which passes a
 * successful response to the adapter and always stops the spinner. The scroll listener requests
 * the adapter's nextPage once the user has scrolled down to the last item and the adapter's
 * hasMore flag is "true". A TopicDeleteEvent removes the matching topic card, and the SliderCard
 * after it, from the adapter's list.
 */
package com.calmevel.hyrz.model.home;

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
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.TopicsRequest;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

public class NewFragment extends BaseFragment {

    private NewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout refreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new, container, false);

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.sr_new);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        mRecyclerView = (RecyclerView) root.findViewById(R.id.rv_new);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new NewAdapter(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(onScrollListener);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // A pull always reloads page 1, the same request used for the first load.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestLatest(1);
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Registration happens only after onCreateView has created mAdapter, because handleMessage
        // reads mAdapter.list directly.
        EventBus.getDefault().register(subscription);
        requestLatest(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(subscription);
    }

    /**
     * Fetches one page of "latest" topics, ten per page, under task id "home_latest". The page is
     * 1 for the first load and for refresh, and mAdapter.nextPage when scrolling.
     */
    private void requestLatest(final int page) {
        TopicsRequest request = new TopicsRequest();
        request.addParams("type", "latest");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("home_latest")
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse result) {
                        // Only a zero respCode passes data to the adapter. The spinner is stopped
                        // in every case, so a failed refresh does not keep spinning.
                        if (result.respCode == 0) {
                            mAdapter.setTopics(result);
                        }
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }

    /**
     * Set to true the first time the user scrolls downward and never cleared in this class. It
     * only keeps the idle check below from running before any downward scroll.
     */
    private boolean isLoadMore;

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isLoadMore) {
                int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                // Fires only when the final adapter item is visible; with 21 items, the last
                // visible position must be 20.
                if (lastVisiblePosition + 1 == mLayoutManager.getItemCount()) {
                    if (mAdapter.hasMore != null && mAdapter.hasMore.equals("true")) {
                        // Setting hasMore to "false" first makes later idle events at the bottom
                        // skip this branch. This stops the same page being queued twice during the
                        // one-second delay, until hasMore is "true" again.
                        mAdapter.hasMore = "false";
                        mAdapter.updateLoadStatus(NewAdapter.LOAD_MORE);
                        // The Handler is created inside a RecyclerView callback on the UI thread,
                        // so the delayed requestLatest and updateLoadStatus calls also run on that
                        // thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestLatest(mAdapter.nextPage);
                                mAdapter.updateLoadStatus(NewAdapter.LOAD_END);
                            }
                        }, 1000);
                    } else {
                        mAdapter.updateLoadStatus(NewAdapter.LOAD_END);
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

    /**
     * 删除一条记录
     */
    Subscription<TopicDeleteEvent> subscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent event) {
            String id = event.topic.id;
            // Looks for the TopicCard whose topic id matches the deleted one. index is its current
            // position and is used both for the removal and for the notification.
            for (BaseCard card : mAdapter.list) {
                if (card instanceof TopicCard) {
                    int index = mAdapter.list.indexOf(card);
                    if (((TopicCard) card).topic.id.equals(id)) {
                        mAdapter.list.remove(index);
                        mAdapter.notifyItemRemoved(index);
                        // After the removal, the card that followed the topic sits at the same
                        // index. If it is a SliderCard it is removed as well, so no spacer is left
                        // behind, and the scan stops.
                        if (mAdapter.list.get(index) instanceof SliderCard) {
                            mAdapter.list.remove(index);
                            mAdapter.notifyItemRemoved(index);
                            break;
                        }
                    }
                }
            }
        }
    };

}
