/*
 * Lets the user pick a board to move a topic into. It shows a paged board list that loads more as
 * you scroll, and when a row is tapped it sends a move request for the topic id the screen was
 * started with, closing itself on success. Boards are fetched ten per page starting from page 1,
 * and each successful response goes to the adapter. The scroll listener reads the adapter's
 * hasMore and nextPage fields to decide when, and which page, to fetch next.
 */
package com.calmevel.hyrz.model.home;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.model.boards.BoardAdapter;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BoardsRequest;
import com.calmevel.hyrz.network.request.MoveTopicRequest;
import com.calmevel.hyrz.network.response.BoardsResponse;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.MyToolbar;

public class MoveTopicActivity extends BaseActivity {
    private BoardAdapter adapter;
    private RecyclerView board_list;
    private LinearLayoutManager layoutManager;
    /**
     * Becomes true after any downward scroll and is never reset, so loading more is only
     * considered once the user has scrolled down.
     */
    private boolean isHasMore;
    private int lastVisibleItem;
    private SwipeRefreshLayout refreshLayout;
    private String topicId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_topic);
        // The topic to move. It is sent as topic_id and also names the move task.
        topicId = getIntent().getStringExtra("intent_topic_id");
        board_list = (RecyclerView) findViewById(R.id.move_board_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.fragment_board_sr);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.mipmap.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setTitle(getString(R.string.move_to));

        layoutManager = new LinearLayoutManager(this);
        adapter = new BoardAdapter(clickListener, this);
        board_list.setLayoutManager(layoutManager);
        board_list.setAdapter(adapter);
        board_list.addOnScrollListener(onScrollListener);
        requestPage(1);
    }

    private void requestPage(int page) {
        BoardsRequest request = new BoardsRequest();
        request.addParams("page", String.valueOf(page));
        // Each request asks for ten boards from the given page.
        request.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("boards").setRequest(request).setListener(new KoalaTaskListener<BoardsResponse>() {
            @Override
            protected void onResponse(BoardsResponse result) {
                // respCode 0 means success; any other code is shown as a toast built from its
                // error code. The refresh spinner is stopped in both cases.
                if (result.respCode == 0) adapter.setData(result);
                else ToastUtil.show(ShowError.showError(result.respError.code));
                refreshLayout.setRefreshing(false);
            }
        }).build().execute();
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only checks when scrolling comes to rest.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isHasMore) {
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // True when the last adapter position is visible and the last response reported
                // more. For example, with 21 items a last visible index of 20 gives 20 + 1 == 21.
                if (lastVisibleItem + 1 == layoutManager.getItemCount() && adapter.hasMore != null && adapter.hasMore.equals("true")) {
                    // Setting hasMore to "false" first stops a later idle event from queueing a
                    // second request for the same page.
                    adapter.hasMore = "false";
                    adapter.updateLoadStatus(BoardAdapter.LOAD_MORE);
                    // After one second the next page is requested, and the footer status is set to
                    // LOAD_END straight away without waiting for the response.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestPage(adapter.nextPage);
                            adapter.updateLoadStatus(BoardAdapter.LOAD_END);
                        }
                    }, 1000);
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

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The board id comes from the tapped row's id tag.
            String boardId = (String) v.getTag(R.id.icc_rv_click_id);
            MoveTopicRequest request = new MoveTopicRequest();
            request.addParams("topic_id", topicId);
            request.addParams("board_id", boardId);
            // The task id includes the topic id so each move is its own task. On success a toast
            // is shown and the screen closes; any other response code leaves the screen open.
            new RequestLogic.Builder().setTaskId("move-topic-" + topicId).setRequest(request).setListener(new KoalaTaskListener<GeneralResponse>() {
                @Override
                protected void onResponse(GeneralResponse result) {
                    if (result.respCode == 0) {
                        ToastUtil.show(R.string.move_success);
                        finish();
                    }
                }
            }).build().execute();
        }
    };
}
