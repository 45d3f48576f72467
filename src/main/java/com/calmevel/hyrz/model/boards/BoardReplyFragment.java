/*
 * Shows one board's topics, ordered by latest reply, as a paged list of ten per page, using the
 * board id from the hosting activity's intent. onCreateView wires the list, adapter and
 * swipe-to-refresh, and onViewCreated registers the delete subscription and loads page 1. Swipe
 * refresh reloads page 1, and a downward scroll that comes to rest on the last item requests the
 * adapter's nextPage after one second. Scroll deltas are summed to post FabShowEvent show or hide.
 * Tapping a card opens TopicDetailActivity, and a TopicDeleteEvent removes the matching card.
 */
package com.calmevel.hyrz.model.boards;

import android.content.Intent;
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
import com.calmevel.hyrz.controller.FabShowEvent;
import com.calmevel.hyrz.controller.OnRvItemClickListener;
import com.calmevel.hyrz.model.home.TopicDeleteEvent;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.BoardCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BoardsIdTopicRequest;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

public class BoardReplyFragment extends BaseFragment {

    private LinearLayoutManager mLayoutManager;
    private BoardRNAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Becomes true after any downward scroll and gates paging in onScrollStateChanged, so an idle
     * list that was never scrolled down does not load more.
     */
    private boolean isHasMore;
    /**
     * lastdy holds the direction of the current scroll run and disy the distance summed in that
     * direction; past 10 px either way the FAB is hidden or shown.
     */
    private int lastdy, disy;
    private String id;
    private String name;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_reply, container, false);

        // id goes into every request; name is passed to the detail screen as its toolbar title.
        id = getActivity().getIntent().getStringExtra("intent_board_id");
        name = getActivity().getIntent().getStringExtra("intent_toolbar_titile");

        refreshLayout = (SwipeRefreshLayout) parent.findViewById(R.id.sr_reply);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        mRecyclerView = (RecyclerView) parent.findViewById(R.id.rv_reply);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new BoardRNAdapter(onRvItemClickListener, getContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(onScrollListener);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared in onResponse, whatever respCode is.
                requestReply(1);
            }
        });
        return parent;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so deletions only reach a fragment that has
        // a view.
        EventBus.getDefault().register(subscription);

        requestReply(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(subscription);
    }

    /**
     * Applies the same at-the-very-top test as onScrolled (first item at position 0 with its top
     * edge at 0) without needing a scroll event, resetting disy and showing the FAB; with no
     * children it does nothing.
     */
    public void checkTop(){
        int firstVisiblePosition  = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if(mRecyclerView.getChildCount() > 0){
            View firstChild = mRecyclerView.getChildAt(0);
            if((firstVisiblePosition == 0) && (firstChild.getTop() == 0)){
                disy = 0;
                EventBus.getDefault().post(new FabShowEvent(true));
            }
        }
    }

    /**
     * Asks for this board's topics of type latest_replied, ten per page; only respCode 0 passes
     * data to the adapter.
     */
    private void requestReply(int page){
        BoardsIdTopicRequest request = new BoardsIdTopicRequest(id);
        request.addParams("type", "latest_replied");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("board_reply")
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse result) {
                        if(result.respCode == 0){
                            mAdapter.addBoardsTopic(result);
                        }

                        // Run on every response so the footer and refresh spinner are not left
                        // showing after a failed page.
                        mAdapter.updateLoadStatus(BoardRNAdapter.LOAD_END);
                        refreshLayout.setRefreshing(false);
                    }
                }).build().execute();
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if(dy > 0){
                isHasMore = true;
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

            View firstChild = recyclerView.getChildAt(0);

            // At the top the FAB is always shown and the accumulator cleared.
            if((firstVisiblePosition == 0) && (firstChild.getTop() == 0)){
                EventBus.getDefault().post(new FabShowEvent(true));
                disy = 0;
            }else {
                // Example: with lastdy 0, dy 4 only sets lastdy to 4; then dy 5 and 6 bring disy
                // to 11, and the next event sees disy over 10, posts hide and zeroes disy. An
                // upward dy while lastdy is positive zeroes both, so the following event starts a
                // new direction.
                if(disy > 10){
                    EventBus.getDefault().post(new FabShowEvent(false));
                    disy = 0;
                }else if(disy < -10){
                    EventBus.getDefault().post(new FabShowEvent(true));
                    disy = 0;
                }else if(lastdy < 0){
                    if(dy < 0) {
                        disy += dy;
                    }else {
                        disy = 0;
                        lastdy = 0;
                    }
                }else if(lastdy > 0){
                    if(dy > 0) {
                        disy += dy;
                    }else {
                        disy = 0;
                        lastdy = 0;
                    }
                }else {
                    lastdy = dy;
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Paging needs all of: scrolling stopped, a prior downward scroll, the last adapter
            // item visible, and the adapter's hasMore string equal to "true".
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if(isHasMore) {
                    int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                    if (lastVisibleItem + 1 == mLayoutManager.getItemCount()) {
                        if (mAdapter.hasMore != null && mAdapter.hasMore.equals("true")) {
                            //防止多次加载数据
                            mAdapter.hasMore = "false";
                            mAdapter.updateLoadStatus(BoardRNAdapter.LOAD_MORE);
                            // LOAD_MORE stays visible for the one-second delay; LOAD_END is set as
                            // soon as the request starts and again when its response arrives.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    requestReply(mAdapter.nextPage);
                                    mAdapter.updateLoadStatus(BoardRNAdapter.LOAD_END);
                                }
                            }, 1000);
                        }
                    }
                }
            }
        }
    };

    private OnRvItemClickListener onRvItemClickListener = new OnRvItemClickListener() {
        @Override
        public void onBoardCardClick(BoardCard boardCard) {
            // Sends this board's name as the title plus the topic's id and the id of the topic's
            // own board.
            Intent intent = new Intent();
            intent.setClass(getActivity(), TopicDetailActivity.class);
            intent.putExtra("intent_toolbar_titile", name);
            intent.putExtra("intent_topic_id", boardCard.topic.id);
            intent.putExtra("intent_board_id", boardCard.topic.board.id);
            startActivity(intent);
        }
    };

    Subscription<TopicDeleteEvent> subscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent event) {
            // Finds the first BoardCard whose topic id matches, taking its position from indexOf.
            String topic_id = event.topic.id;
            for (BaseCard baseCard : mAdapter.list) {
                if (!(baseCard instanceof BoardCard)) continue;
                int position = mAdapter.list.indexOf(baseCard);
                if (((BoardCard) baseCard).topic.id.equals(topic_id)) {
                    // Each removal is followed by its own notifyItemRemoved so the adapter's
                    // positions stay in step with the list.
                    mAdapter.list.remove(position);
                    mAdapter.notifyItemRemoved(position);
                    // a slider card right after the removed topic goes with it
                    if (position < mAdapter.list.size() && mAdapter.list.get(position) instanceof SliderCard) {
                        mAdapter.list.remove(position);
                        mAdapter.notifyItemRemoved(position);
                    }
                    // Stops the for-each loop right after the list has been changed.
                    break;
                }
            }
        }
    };

}
