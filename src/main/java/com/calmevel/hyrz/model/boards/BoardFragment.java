/*
 * Shows the list of boards with pull-to-refresh and loads more pages when the user scrolls to the
 * footer. requestPage asks for ten boards at a time and hands each successful response to
 * BoardAdapter.setData, which sets nextPage and hasMore for the next load. When the board count
 * differs from the stored count, user roles are fetched and saved with the new count; the detail
 * screen's post permission check uses these roles. Tapping a board opens BoardContentActivity with
 * its title and id.
 */
package com.calmevel.hyrz.model.boards;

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
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BoardsRequest;
import com.calmevel.hyrz.network.request.GetUserRolesRequest;
import com.calmevel.hyrz.network.response.BoardsResponse;
import com.calmevel.hyrz.network.response.UserRolesResponse;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.MyToolbar;

/**
 * 板块fragment
 */
public class BoardFragment extends BaseFragment  {
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private BoardAdapter adapter;
    private int lastVisibleItem;
    /**
     * Becomes true on the first downward scroll and is never reset; until then, idle scroll states
     * do not trigger paging.
     */
    private boolean isHasMore;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_board, container, false);
        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.fragment_board_rv);
        recyclerView.addOnScrollListener(onScrollListener);

        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.fragment_board_sr);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));
        adapter = new BoardAdapter(onClickListener, getContext());
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        MyToolbar toolbar = (MyToolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.boards));

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // Page 1 makes setData clear the list before adding the new rows.
                requestPage(1);
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Loads the first page as soon as the view exists.
        requestPage(1);
    }

    private void requestPage(int page) {
        BoardsRequest request = new BoardsRequest();
        request.addParams("page", String.valueOf(page));
        // Must match the page size setData compares against; only a full page of 10 leaves a
        // nonzero nextPage.
        request.addParams("per_page", "10");

        new RequestLogic.Builder().setTaskId("boards").setRequest(request).setListener(new KoalaTaskListener<BoardsResponse>() {
            @Override protected void onResponse(BoardsResponse result) {
                if (result.respCode == 0) {
                    adapter.setData(result);
                    // A change in board count triggers a roles refresh; an equal count keeps the
                    // stored roles.
                    int originSize= PreferencesStore.getInstance().getBoardSize();
                    if (originSize!=result.boards.size())
                    {
                        getUserRoles(result.boards.size());
                    }
                } else {
                    ToastUtil.show(ShowError.showError(result.respError.code));
                }
                // Stops the refresh spinner on success and on error alike.
                refreshLayout.setRefreshing(false);
            }
        }).build().execute();


    }

    private void getUserRoles(final int size)
    {
        GetUserRolesRequest request=new GetUserRolesRequest();
        new RequestLogic.Builder().setTaskId("user_roles").setRequest(request).setListener(new KoalaTaskListener<UserRolesResponse>() {
            @Override protected void onResponse(UserRolesResponse result) {
                if (result.respCode == 0) {
                    PreferencesStore.getInstance().saveUserRoles(result);
                    // The size is saved only after the roles, so a failed roles call keeps the old
                    // count and the next board load tries again.
                    PreferencesStore.getInstance().saveBoardSize(size);
                } else {
                    ToastUtil.show(ShowError.showError(result.respError.code));
                }
            }
        }).build().execute();
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isHasMore) {
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Paging starts only when the last visible item is the footer, the final row of
                // the adapter.
                if ((lastVisibleItem + 1) == layoutManager.getItemCount()) {
                    if (adapter.hasMore != null && adapter.hasMore.equals("true")) {
                        // Cleared at once so that further idle events do nothing until the next
                        // response's setData overwrites hasMore.
                        adapter.hasMore = "false";
                        adapter.updateLoadStatus(BoardAdapter.LOAD_MORE);
                        // After a one-second delay the next page is requested. The footer is set
                        // back to LOAD_END right away, without waiting for that response.
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {
                                requestPage(adapter.nextPage);
                                adapter.updateLoadStatus(BoardAdapter.LOAD_END);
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

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // These tags were set on each board row by BoardAdapter.onBindViewHolder.
            String title = (String) v.getTag(R.id.icc_rv_click_title);
            String id = (String) v.getTag(R.id.icc_rv_click_id);

            Intent intent = new Intent();
            intent.setClass(getActivity(), BoardContentActivity.class);
            // The extra keys are spelled as BoardContentActivity and BoardContentFragment read
            // them.
            intent.putExtra("intent_toolbar_titile", title);
            intent.putExtra("intent_board_id", id);
            startActivity(intent);
        }
    };
}
