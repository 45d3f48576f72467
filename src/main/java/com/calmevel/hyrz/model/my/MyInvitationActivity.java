/*
 * Shows the user's invitation codes in a paged list. onCreate wires the toolbar, list and scroll
 * listener, then loads page 1. Each successful reply goes to MyInvitationAdapter.setData, which
 * records the next page and the server's more flag. Stopping at the bottom while that flag is
 * "true" starts the footer spinner, blocks repeat loads and fetches adapter.nextPage after one
 * second. A failed reply only shows an error toast.
 */
package com.calmevel.hyrz.model.my;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.GetMyInvitationRequest;
import com.calmevel.hyrz.network.response.GetMyInvitationResponse;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.MyToolbar;

public class MyInvitationActivity extends BaseActivity {
    private MyInvitationAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Set by any downward scroll and never cleared, so after the first downward move every idle
     * stop at the bottom is checked.
     */
    private boolean isLoadMore;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_invitation);
        MyToolbar myToolbar = (MyToolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.my_invitation);
        myToolbar.setNavigationIcon(R.mipmap.ic_back);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.invitation_list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(onScrollListener);
        adapter = new MyInvitationAdapter(this);
        recyclerView.setAdapter(adapter);
        getMyInvitation(1);
    }

    /**
     * page and per_page are sent as strings. The adapter reads both back from the request stored
     * in the reply to work out the next page, so they must stay in the request.
     */
    private void getMyInvitation(int page) {
        GetMyInvitationRequest getMyInvitationRequest = new GetMyInvitationRequest();
        getMyInvitationRequest.addParams("category", "all");
        getMyInvitationRequest.addParams("page", String.valueOf(page));
        getMyInvitationRequest.addParams("per_page", "10");
        new RequestLogic.Builder().setRequest(getMyInvitationRequest).setTaskId("getMyInvitation")
                .setListener(
                        new KoalaTaskListener<GetMyInvitationResponse>() {
                            @Override
                            protected void onResponse(GetMyInvitationResponse result) {
                                if (result.respCode == 0) {
                                    adapter.setData(result);
                                } else {
                                    ToastUtil.show(ShowError.showError(result.respError.code));
                                }
                            }
                        }
                ).build().execute();
    }

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0)
                isLoadMore = true;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isLoadMore) {
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // The footer is the last adapter item, so this holds when the footer is visible.
                // For example, 11 items with last visible index 10 match.
                if ((lastVisibleItem + 1) == layoutManager.getItemCount()) {
                    if (adapter.hasMore != null && adapter.hasMore.equals("true")) {
                        // Cleared before the delayed load so that more idle events at the bottom
                        // cannot start a second request. setData later restores it from the reply.
                        adapter.hasMore = "false";
                        adapter.updateLoadStatus(MyInvitationAdapter.LOAD_MORE);
                        // After a one second delay the next page is fetched.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getMyInvitation(adapter.nextPage);
                                // The footer stops right after the request is sent, not when its
                                // reply arrives.
                                adapter.updateLoadStatus(MyInvitationAdapter.LOAD_END);
                            }
                        }, 1000);
                    } else {
                        // With no more pages, only the footer animation is stopped.
                        adapter.updateLoadStatus(MyInvitationAdapter.LOAD_END);
                    }
                }
            }
        }
    };
}
