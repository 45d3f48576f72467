/*
 * Builds the home recommendation feed: a swipe-to-refresh list whose adapter is filled by four
 * requests that run one after another. Loading starts when the view is created and again on each
 * pull to refresh. The banner response clears the adapter. Each response then adds its section
 * when respCode is 0 and starts the next request, and only the last one stops the refresh spinner.
 * One click listener, handed to the adapter, turns taps on banners, section titles, topic,
 * special-topic and board cards into activity launches that carry a toolbar title and id extras.
 */
package com.calmevel.hyrz.model.home;

import android.content.Intent;
import android.os.Bundle;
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
import com.calmevel.hyrz.controller.OnRvItemClickListener;
import com.calmevel.hyrz.model.boards.BoardContentActivity;
import com.calmevel.hyrz.model.viewholder.cards.BoardCard;
import com.calmevel.hyrz.model.viewholder.cards.NormalTitleCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BannerRequest;
import com.calmevel.hyrz.network.request.BoardsRecommendTopicRequest;
import com.calmevel.hyrz.network.request.SpecialTopicsRequest;
import com.calmevel.hyrz.network.request.TopicsRequest;
import com.calmevel.hyrz.network.response.BannerResponse;
import com.calmevel.hyrz.network.response.BoardsRecommendTopicResponse;
import com.calmevel.hyrz.network.response.SpecialTopicsResponse;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.network.response.model.Banner;
import com.calmevel.hyrz.network.response.model.SpecialTopic;

public class RecommendFragment extends BaseFragment {

    private SwipeRefreshLayout refreshLayout;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecommendAdapter mAdapter;

    /**
     * Passed to the adapter at construction. Every handler builds an explicit Intent to an
     * activity and passes a toolbar title plus the id that activity needs.
     */
    private OnRvItemClickListener onRvItemClickListener = new OnRvItemClickListener() {
        @Override
        public void onGalleryClick(Banner banners) {
            // Dispatches on the banner's target type string; a type other than Topic, WebPage or
            // Board matches no case, so the tap does nothing.
            switch (banners.jumpable.type) {
                case "Topic":
                    Intent topicIntent = new Intent();
                    topicIntent.setClass(getActivity(), TopicDetailActivity.class);
                    topicIntent.putExtra("intent_toolbar_titile", banners.title);
                    topicIntent.putExtra("intent_topic_id", banners.jumpable.id);
                    startActivity(topicIntent);
                    break;
                case "WebPage":
                    Intent webIntent = new Intent();
                    webIntent.setClass(getActivity(), WebViewActivity.class);
                    webIntent.putExtra("intent_toolbar_titile", banners.title);
                    // Web banners pass a url instead of an id, since the web view needs the
                    // address to load.
                    webIntent.putExtra("intent_web_url", banners.jumpable.url);
                    startActivity(webIntent);
                    break;
                case "Board":
                    Intent boardsIntent = new Intent();
                    boardsIntent.setClass(getActivity(), BoardContentActivity.class);
                    boardsIntent.putExtra("intent_toolbar_titile", banners.title);
                    boardsIntent.putExtra("intent_board_id", banners.jumpable.id);
                    startActivity(boardsIntent);
                    break;
            }
        }

        @Override
        public void onNormalTitleClick(NormalTitleCard card) {
            Intent intent = new Intent();
            intent.putExtra("intent_toolbar_titile", card.title);
            intent.putExtra("intent_board_id", card.id);

            // A section id of "0" opens TopicsContentActivity and any other id opens
            // BoardContentActivity; both receive the id under the board key.
            if (card.id.equals("0")) {
                intent.setClass(getActivity(), TopicsContentActivity.class);
            } else {
                intent.setClass(getActivity(), BoardContentActivity.class);
            }
            startActivity(intent);
        }

        @Override
        public void onTopicCardClick(TopicCard card) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), TopicDetailActivity.class);
            // The toolbar shows the topic's board name, not the topic title, and the board id is
            // sent along with the topic id.
            intent.putExtra("intent_toolbar_titile", card.topic.board.name);
            intent.putExtra("intent_topic_id", card.topic.id);
            intent.putExtra("intent_board_id", card.topic.board.id);
            startActivity(intent);
        }

        @Override
        public void onSpecialTopicCardClick(SpecialTopic specialTopic) {
            Intent boardsIntent = new Intent();
            boardsIntent.setClass(getActivity(), BoardContentActivity.class);
            boardsIntent.putExtra("intent_toolbar_titile", specialTopic.name);
            boardsIntent.putExtra("intent_board_id", specialTopic.id);
            startActivity(boardsIntent);
        }

        @Override
        public void onBoardCardClick(BoardCard card) {
            Intent intent = new Intent();
            // Board cards open their topic's detail with the same extras as topic cards, not the
            // board itself.
            intent.setClass(getActivity(), TopicDetailActivity.class);
            intent.putExtra("intent_toolbar_titile", card.topic.board.name);
            intent.putExtra("intent_topic_id", card.topic.id);
            intent.putExtra("intent_board_id", card.topic.board.id);
            startActivity(intent);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recommend, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.sr_recommend);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_recommend);
        // Adapter changes don't alter the RecyclerView's own size, so updates need no relayout of
        // the whole view.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new RecommendAdapter(onRvItemClickListener);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Pull to refresh restarts from the banner request, because only its response clears the
        // adapter before the sections are added again.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestBanner();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Starts the first load only after onCreateView has built mAdapter, since every response
        // writes into it.
        requestBanner();
    }

    private void requestBanner() {
        final BannerRequest request = new BannerRequest("home");
        new RequestLogic.Builder()
                .setTaskId("banners")
                .setRequest(request)
                .setListener(new KoalaTaskListener<BannerResponse>() {
                    @Override
                    protected void onResponse(BannerResponse result) {

                        // The clear runs before respCode is checked, so a failed or empty banner
                        // response still drops the old feed, and the rest of the chain refills it.
                        mAdapter.clear();
                        if (result.respCode == 0 && !result.banners.isEmpty()) {
                            mAdapter.addBanner(result);
                        }
                        // Called whatever respCode was, so a failed section is left out and later
                        // sections still load.
                        requestPopularDiscussed();
                    }
                })
                .build()
                .execute();
    }

    private void requestPopularDiscussed() {
        final TopicsRequest request = new TopicsRequest();
        // Fetches only page 1 of the popular_discussed list, at six topics per page.
        request.addParams("type", "popular_discussed");
        request.addParams("page", "1");
        request.addParams("per_page", "6");
        new RequestLogic.Builder()
                .setTaskId("popular_discussed")
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicsResponse>() {
                    @Override
                    protected void onResponse(TopicsResponse result) {


                        if (result.respCode == 0) {
                            mAdapter.addTopics(result);
                        }
                        requestSpecialTopic();
                    }
                })
                .build()
                .execute();
    }

    private void requestSpecialTopic() {
        final SpecialTopicsRequest request = new SpecialTopicsRequest();
        new RequestLogic.Builder()
                .setTaskId("special_topics")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SpecialTopicsResponse>() {
                    @Override
                    protected void onResponse(SpecialTopicsResponse result) {

                        if (result.respCode == 0) {
                            mAdapter.addSpecialTopics(result);
                        }
                        requestBoardsTopic();
                    }
                })
                .build()
                .execute();
    }

    private void requestBoardsTopic() {
        final BoardsRecommendTopicRequest request = new BoardsRecommendTopicRequest();
        request.addParams("type", "recommended");
        new RequestLogic.Builder()
                .setTaskId("boards/topics")
                .setRequest(request)
                .setListener(new KoalaTaskListener<BoardsRecommendTopicResponse>() {
                    @Override
                    protected void onResponse(BoardsRecommendTopicResponse result) {

                        if (result.respCode == 0) {
                            mAdapter.addBoardsTopic(result);
                        }
                        // Last link in the chain, so a pull-to-refresh spinner stays up until all
                        // four responses have arrived.
                        refreshLayout.setRefreshing(false);
                    }
                })
                .build()
                .execute();
    }
}
