/*
 * Shows one board's latest topics as a paged list with pull-to-refresh and load-more at the
 * bottom, and shows or hides a floating button through EventBus as the user scrolls. The board id
 * and title come from the host activity's intent. requestLatest fetches a page and hands the
 * response to BoardRNAdapter, which uses the request's page number to decide whether to reset or
 * append and to set nextPage. Reaching the footer while the adapter's hasMore is "true" loads the
 * next page after a one-second delay. Two EventBus subscriptions, live between onViewCreated and
 * onDestroyView, remove a deleted topic's rows and insert a newly published topic at the top.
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
import com.calmevel.hyrz.network.response.model.Topic;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

public class BoardNewFragment extends BaseFragment {
    private BoardRNAdapter mAdapter;
    private String id;
    private String name;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Sign of the scroll direction being tracked; 0 means no direction yet, so the next dy sets
     * it.
     */
    private int lastdy; //上次滑动方向
    /**
     * Distance accumulated while scrolling in the lastdy direction; past 10 pixels either way it
     * flips the floating button.
     */
    private int disy; //滑动距离
    /**
     * Set once the user scrolls downward, so an idle state before any downward scroll never starts
     * a load-more.
     */
    private boolean isHasMore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new, container, false);
        // The board id is sent with every request; the title is passed on to the topic detail
        // screen.
        id = getActivity().getIntent().getStringExtra("intent_board_id");
        name = getActivity().getIntent().getStringExtra("intent_toolbar_titile");
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.sr_new);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        mRecyclerView = (RecyclerView) root.findViewById(R.id.rv_new);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The click listener is a field initializer, so it already exists when the adapter is
        // built here.
        mAdapter = new BoardRNAdapter(onRvItemClickListener, getContext());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(onScrollListener);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page 1 makes the adapter clear its list and its seen-id map, so a refresh
                // replaces the content.
                requestLatest(1);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Both subscriptions are registered on every view creation and unregistered in
        // onDestroyView.
        EventBus.getDefault().register(subscription);
        EventBus.getDefault().register(topicSuccessEventSubscription);
        // First load; the response fills the adapter, which starts empty apart from its footer
        // row.
        requestLatest(1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(subscription);
        EventBus.getDefault().unregister(topicSuccessEventSubscription);
    }
    /**
     * Public entry point that shows the button and clears the accumulated distance when the list
     * is at its very top.
     */
    public void checkTop(){
        int firstVisibleItem =((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // With no child views getChildAt(0) would have no view to measure, so the check is
        // skipped.
        if(mRecyclerView.getChildCount()>0) {
            View v = mRecyclerView.getChildAt(0);
            if (firstVisibleItem == 0 && v.getTop() == 0) {
                disy=0;
                EventBus.getDefault().post(new FabShowEvent(true));
            }
        }
    }
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isHasMore) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // getItemCount includes the footer, so this holds when the footer row is the last
                // one visible.
                if ((lastVisibleItem + 1) == mLayoutManager.getItemCount()) {
                    if (mAdapter.hasMore != null && mAdapter.hasMore.equals("true")) {
                        // Setting "false" blocks repeat loads from further idle events until the
                        // next response sets hasMore again from the server.
                        mAdapter.hasMore = "false";
                        mAdapter.updateLoadStatus(BoardRNAdapter.LOAD_MORE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Page requested after the delay is whatever nextPage the last
                                // response produced.
                                requestLatest(mAdapter.nextPage);
                                mAdapter.updateLoadStatus(BoardRNAdapter.LOAD_END);
                            }
                        }, 1000);
                    }

                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if(dy>0){
                isHasMore = true;
            }

            // 根据累计滑动距离显示或隐藏悬浮按钮
            int firstVisibleItem =((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            View v = recyclerView.getChildAt(0);
            if(firstVisibleItem==0&&v.getTop()==0){
                EventBus.getDefault().post(new FabShowEvent(true));
                disy=0;
            }else if(disy>10){
                EventBus.getDefault().post(new FabShowEvent(false));
                disy=0;
            }else if(disy<-10) {
                EventBus.getDefault().post(new FabShowEvent(true));
                disy=0;
            }else if(lastdy<0){
                if(dy<0){
                    disy+=dy;
                }else {
                    disy=0;
                    lastdy=0;
                }
            }else if(lastdy>0){
                if(dy>0){
                    disy+=dy;
                }else {
                    disy=0;
                    lastdy=0;
                }
            }else {
                lastdy = dy;
            }
        }

    };

    private OnRvItemClickListener onRvItemClickListener = new OnRvItemClickListener() {
        @Override
        public void onBoardCardClick(BoardCard card) {
            // The detail screen gets the board name as its title, plus the topic id and the
            // topic's own board id.
            Intent intent= new Intent();
            intent.setClass(getActivity(), TopicDetailActivity.class);
            intent.putExtra("intent_toolbar_titile", name);
            intent.putExtra("intent_topic_id", card.topic.id);
            intent.putExtra("intent_board_id", card.topic.board.id);
            startActivity(intent);
        }

    };
    private Subscription<TopicDeleteEvent> subscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent event) {
            String topicId = event.topic.id;
            // Removes the deleted topic's card and, when followed by a SliderCard, that divider
            // too. The loop ends at the match, as the list has changed under it.
            for (BaseCard baseCard: mAdapter.list){
               if(baseCard instanceof BoardCard){
                   // List positions equal adapter positions because the footer sits after the
                   // list, so this index is valid for notifyItemRemoved.
                   int index = mAdapter.list.indexOf(baseCard);
                   if(((BoardCard) baseCard).topic.id.equals(topicId)){
                       mAdapter.list.remove(index);
                       mAdapter.notifyItemRemoved(index);
                       // 同时移除卡片后面的分隔条
                       if(index < mAdapter.list.size() && mAdapter.list.get(index) instanceof SliderCard){
                           mAdapter.list.remove(index);
                           mAdapter.notifyItemRemoved(index);
                       }
                       break;
                   }
               }
            }
        }
    };
    private Subscription<PublishTopicSuccessEvent> topicSuccessEventSubscription = new Subscription<PublishTopicSuccessEvent>() {
        @Override
        public void handleMessage(PublishTopicSuccessEvent event) {
            Topic topic = new Topic();
            topic.id = event.response.id;
            topic.title = event.response.title;
            topic.board = event.response.board;
            topic.ts = event.response.ts;
            topic.user = event.response.user;
            // A just-published topic has no replies yet.
            topic.replies_count = "0";
            mAdapter.addOneTopic(topic);
            // Scrolls to the new card, which addOneTopic placed at position 0.
            mRecyclerView.smoothScrollToPosition(0);
        }
    };

    private void requestLatest(int page) {
        BoardsIdTopicRequest request = new BoardsIdTopicRequest(id);
        // The adapter reads page and per_page back from these params to compute nextPage and
        // decide whether to reset.
        request.addParams("type", "latest");
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("board_latest")//设置唯一taskId
                .setRequest(request)//填入request
                .setListener(new KoalaTaskListener<TopicsResponse>() {//请求接口监听
                    @Override
                    protected void onResponse(TopicsResponse result) {
                        // Only respCode 0 changes the list; the footer and refresh spinner are
                        // stopped for any response.
                        if (result.respCode == 0) {
                            mAdapter.addBoardsTopic(result);
                        }
                        mAdapter.updateLoadStatus(BoardRNAdapter.LOAD_END);
                        refreshLayout.setRefreshing(false);
                    }

                }).build().execute();
    }
}
