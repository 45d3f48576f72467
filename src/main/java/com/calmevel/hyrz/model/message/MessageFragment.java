/*
 * Shows the notification list, fetched ten at a time with an "after" cursor. The first load,
 * pull-to-refresh and each NotiComeEvent request with no cursor. A downward scroll that stops on
 * the last row requests the next batch with the adapter's after_id, provided its hasMore string is
 * "true". An empty successful result or an error shows the no_notification placeholder instead of
 * the list, and errors also toast the error code. The toolbar menu posts NotifyShowEvent naming
 * ChatFragment.
 */
package com.calmevel.hyrz.model.message;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.controller.NotiComeEvent;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.NotificationRequest;
import com.calmevel.hyrz.network.response.NotificationResponse;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyToolbar;

/**
 * description: 通知列表
 */
public class MessageFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private NotificationAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private MyTextView no_notification;

    /**
     * Becomes true on the first downward scroll and stays true; the bottom check below is skipped
     * until then.
     */
    private boolean isHasMore;
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if(dy>0){
                isHasMore = true;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE&&isHasMore) {

                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // The next batch is due only when the last row is visible: with 10 rows, a last
                // visible position of 9 gives 9 + 1 == 10.
                if (lastVisiblePosition + 1 == layoutManager.getItemCount()) {
                    if (adapter.hasMore == null || !adapter.hasMore.equals("true")) {
                        return;
                    }
                    // Set to "false" before the delayed call, so further idle events at the bottom
                    // return early while this load waits.
                    adapter.hasMore = "false";
                    adapter.updateLoadStatus(NotificationAdapter.LOAD_MORE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // after_id is read when the runnable runs, one second later, not when
                            // the scroll stopped.
                            requestNotifications(adapter.after_id);
                            adapter.updateLoadStatus(NotificationAdapter.LOAD_END);
                        }
                    }, 1000);
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notification, container, false);

        no_notification = root.findViewById(R.id.no_notification);
        refreshLayout = root.findViewById(R.id.fragment_notification_sr);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        MyToolbar myToolbar = root.findViewById(R.id.toolbar);
        myToolbar.setTitle(getString(R.string.notification));
        myToolbar.setOnMenuItemClickListener(listener);
        myToolbar.inflateMenu(R.menu.menu_notify);

        recyclerView = root.findViewById(R.id.fragment_notification_rv);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(onScrollListener);

        adapter = new NotificationAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the placeholder while reloading; the response decides whether it shows
                // again.
                no_notification.setVisibility(View.GONE);
                requestNotifications(null);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Empties the adapter's rows before the first request is sent.
        adapter.list.clear();
        requestNotifications(null);

        EventBus.getDefault().register(notiComeEventSubscription);
    }

    @Override
    public void onDestroyView() {
        // Unregisters what onViewCreated registered, so a destroyed view is no longer updated.
        super.onDestroyView();
        EventBus.getDefault().unregister(notiComeEventSubscription);
    }

    private Toolbar.OnMenuItemClickListener listener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Any menu item switches to ChatFragment, since the item is not checked.
            EventBus.getDefault().post(new NotifyShowEvent(ChatFragment.class.getName()));
            return true;
        }
    };
    Subscription<NotiComeEvent> notiComeEventSubscription = new Subscription<NotiComeEvent>() {
        @Override
        public void handleMessage(NotiComeEvent message) {
            // Shows the spinner itself, since this reload is not started by a pull; the response
            // stops it.
            refreshLayout.setRefreshing(true);
            requestNotifications(null);
        }
    };

    /**
     * 请求通知列表
     */
    private void requestNotifications(String after) {
        NotificationRequest request = new NotificationRequest();
        // A null after is sent on first load, refresh and NotiComeEvent; scrolling passes the
        // adapter's after_id.
        request.addParams("after", after);
        request.addParams("count", "10");

        // Every call uses the same task id, whatever the cursor.
        new RequestLogic.Builder()
                .setTaskId("notifications")
                .setRequest(request)
                .setListener(new KoalaTaskListener<NotificationResponse>() {
                    @Override
                    protected void onResponse(NotificationResponse result) {
                        if (result.respCode == 0) {
                            // List and placeholder visibility are always set as a pair, so exactly
                            // one of them shows after any response.
                            if (result.notifications.isEmpty()) {
                                recyclerView.setVisibility(View.GONE);
                                no_notification.setVisibility(View.VISIBLE);
                            } else {
                                no_notification.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                                adapter.setData(result);
                            }

                        } else {
                            recyclerView.setVisibility(View.GONE);
                            no_notification.setVisibility(View.VISIBLE);
                            ToastUtil.show(result.respError.code);
                        }
                        // Runs for every response, success or not, so the spinner from a pull or
                        // NotiComeEvent always stops.
                        refreshLayout.setRefreshing(false);
                    }
                }).build().execute();
    }
}
