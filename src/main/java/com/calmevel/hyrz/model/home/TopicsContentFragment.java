/*
 * Shows a list of popular discussed topics, fetched ten per page from the server and appended to
 * TopicContentAdapter. Page 1 is requested when the view is created and on pull-to-refresh. Later
 * pages are requested when a downward scroll comes to rest on the last row and the adapter's
 * hasMore string is "true". Tapping a card opens TopicDetailActivity for that topic. Responses use
 * the adapter and refresh layout built in onCreateView, so requests must come after view creation.
 */
package com.calmevel.hyrz.model.home;

import android.content.Intent;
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
import com.calmevel.hyrz.controller.OnRvItemClickListener;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.TopicsRequest;
import com.calmevel.hyrz.network.response.TopicsResponse;

public class TopicsContentFragment extends BaseFragment {

    private TopicContentAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set true by any downward scroll and read when scrolling stops; until the user has scrolled
     * down once, reaching the bottom never loads more.
     */
    private boolean isHasMore = false;

    private OnRvItemClickListener onRvItemClickListener = new OnRvItemClickListener() {
        @Override
        public void onTopicCardClick(TopicCard topicCard) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), TopicDetailActivity.class);
            // The board's name becomes the detail screen's toolbar title, and the topic and board
            // ids identify what to show.
            intent.putExtra("intent_toolbar_titile", topicCard.topic.board.name);
            intent.putExtra("intent_topic_id", topicCard.topic.id);
            intent.putExtra("intent_board_id", topicCard.topic.board.id);
            startActivity(intent);
        }
    };
    private RecyclerView.OnScrollListener onScrollListener =  new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isHasMore) {

                int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                // Fires only when the last item is visible: with 10 items, a last visible position
                // of 9 gives 9 + 1 == 10.
                if (lastVisiblePosition + 1 == mLayoutManager.getItemCount()) {

                    // hasMore is a string; null or anything but "true" means no further page is
                    // offered.
                    if (mAdapter.hasMore == null || !mAdapter.hasMore.equals("true")) {
                        return;
                    }
                    // Marked "false" before the delayed request, so repeated idle events at the
                    // bottom return early while this load is pending.
                    mAdapter.hasMore = "false";
                    mAdapter.updateLoadStatus(TopicContentAdapter.LOAD_MORE);
                    // The next page is requested one second after the loading footer is shown, on
                    // the main thread where scroll callbacks run.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestPopularDiscussed(mAdapter.nextPage);
                            mAdapter.updateLoadStatus(TopicContentAdapter.LOAD_END);
                        }
                    }, 1000);
                }
            }
        }
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if(dy>0){
                isHasMore= true;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recommend, container, false);

        refreshLayout = root.findViewById(R.id.sr_recommend);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        RecyclerView mRecyclerView = root.findViewById(R.id.rv_recommend);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new TopicContentAdapter(onRvItemClickListener,getContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(onScrollListener);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestPopularDiscussed(1);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        requestPopularDiscussed(1);
    }

    /**
     * 请求最热话题
     */
    private void requestPopularDiscussed(int page ) {

        TopicsRequest request = new TopicsRequest();
        request.addParams("type", "popular_discussed");
        request.addParams("page", String.valueOf(page));
        // Ten topics per page; the page number also goes into the task id, so each page gets its
        // own id.
        request.addParams("per_page", "10");

        new RequestLogic.Builder()
                .setTaskId("popular_discussed page" + page)
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse result) {
                        // Only a respCode of 0 adds topics, but the refresh spinner is stopped for
                        // any response.
                        if (result.respCode == 0) {

                            mAdapter.addTopics(result);
                        }

                        refreshLayout.setRefreshing(false);
                    }
                }).build().execute();
    }
}
