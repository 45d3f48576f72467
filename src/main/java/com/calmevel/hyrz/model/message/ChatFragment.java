/*
 * Shows the private conversation list held by ConversationStore and keeps it current through
 * event-bus subscriptions. A ChatEvent reloads the list, and a NoMessageEvent swaps in the empty
 * placeholder. An OpenMessageEvent hides unread badges on later rebinds, while a MessageReadEvent
 * shows them again and clears one conversation's count. A SessionEvent rebuilds the list.
 * Pull-to-refresh posts ReLoadPrivateLetterEvent with the refresh layout, and the toolbar back
 * arrow posts NotifyShowEvent naming MessageFragment.
 */
package com.calmevel.hyrz.model.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.model.my.SessionEvent;
import com.calmevel.hyrz.network.im.ConversationStore;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyToolbar;

/**
 * description: 私信列表
 */
public class ChatFragment extends BaseFragment{

    private RecyclerView recyclerView;
    private ChatAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private MyTextView no_notification;
    /**
     * Mirrors the adapter's badge flag: false from an OpenMessageEvent until the next
     * MessageReadEvent, and passed on each ChatEvent, so messages arriving while a chat is open
     * rebind without badges.
     */
    private boolean isShow = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_notification, container, false);

        no_notification = root.findViewById(R.id.no_notification);
        // Hidden at first; it appears only when a NoMessageEvent arrives.
        no_notification.setVisibility(View.GONE);
        refreshLayout = root.findViewById(R.id.fragment_notification_sr);
        refreshLayout.setColorSchemeColors(getContext().getResources().getColor(R.color.focus));

        MyToolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names MessageFragment as the screen to show; MessageFragment's menu posts the
                // same event naming this class.
                EventBus.getDefault().post(new NotifyShowEvent(MessageFragment.class.getName()));
            }
        });
        toolbar.setTitle(R.string.private_chat);
        recyclerView = root.findViewById(R.id.fragment_notification_rv);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setVisibility(View.VISIBLE);
        // registered before the adapter, which posts NoMessageEvent when the list is empty
        EventBus.getDefault().register(noMessageEventSubscription);
        adapter = new ChatAdapter(getActivity(), ConversationStore.getInstance().getConversations());
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh layout travels with the event, so whichever subscriber reloads can
                // reach the spinner.
                EventBus.getDefault().post(new ReLoadPrivateLetterEvent(refreshLayout));
            }
        });
        return root;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //接收收到消息事件，更新数据
        EventBus.getDefault().register(subscription);
        // These handlers use the adapter and views built in onCreateView, so they register only
        // after it has run.
        EventBus.getDefault().register(messageReadEventSubscription);
        EventBus.getDefault().register(openMessageEventSubscription);
        EventBus.getDefault().register(sessionEventSubscription);

    }

    @Override
    public void onDestroyView() {
        // Unregisters what onCreateView and onViewCreated registered, so a destroyed view is no
        // longer updated.
        super.onDestroyView();
        EventBus.getDefault().unregister(noMessageEventSubscription);
        EventBus.getDefault().unregister(subscription);
        EventBus.getDefault().unregister(messageReadEventSubscription);
        EventBus.getDefault().unregister(openMessageEventSubscription);
        EventBus.getDefault().unregister(sessionEventSubscription);
    }

    private Subscription<ChatEvent> subscription = new Subscription<ChatEvent>() {
        @Override
        public void handleMessage(ChatEvent message) {
            //重新获取最新的数据
            adapter.list = ConversationStore.getInstance().getConversations();
            // isShow(...) calls notifyDataSetChanged, rebinding all rows against the list just
            // assigned.
            adapter.isShow(isShow);
            // the first conversation replaces the empty state
            no_notification.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    };

    private Subscription<NoMessageEvent> noMessageEventSubscription = new Subscription<NoMessageEvent>() {
        @Override
        public void handleMessage(NoMessageEvent message) {
            no_notification.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    };

    //收到已读的通知
    private Subscription<MessageReadEvent> messageReadEventSubscription = new Subscription<MessageReadEvent>() {
        @Override
        public void handleMessage(MessageReadEvent message) {
            // With position -1 the adapter ignores the call, so its own flag and rows stay as they
            // were even though this flag is reset.
            isShow =true;
            adapter.list = ConversationStore.getInstance().getConversations();
            adapter.clearMessageRead(message.position,isShow);

        }
    };

    //收到消息已打开的通知
    private Subscription<OpenMessageEvent> openMessageEventSubscription = new Subscription<OpenMessageEvent>() {
        @Override
        public void handleMessage(OpenMessageEvent message) {
            // Only the flag changes here; rows already shown keep their badges until the next
            // rebind.
            isShow = false;
        }
    };

    private Subscription<SessionEvent> sessionEventSubscription = new Subscription<SessionEvent>() {
        @Override
        public void handleMessage(SessionEvent message) {
            //清除原先显示列表
            adapter.list.clear();
            // Then the store's current list replaces it and all rows are rebound.
            adapter.list = ConversationStore.getInstance().getConversations();
            adapter.notifyDataSetChanged();
        }
    };
}
