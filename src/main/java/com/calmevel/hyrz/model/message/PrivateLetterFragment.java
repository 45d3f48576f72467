/*
 * Shows one private-message conversation in a reversed RecyclerView, where adapter position 0
 * holds the newest message. The channel and user name come from the hosting activity's intent.
 * When the view is created, the fragment reports the conversation as read, subscribes to three bus
 * events and fills the adapter from MessageDatabase. Reaching the end of the list pages in older
 * history, first from the local database and then from the server, keyed by the adapter's
 * beforeTs. Tapping an audio bubble plays or stops that clip through one AudioPlayer, and
 * isPlaying, audioPath and play track which bubble is active.
 */
package com.calmevel.hyrz.model.message;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.HistoryMessageRequest;
import com.calmevel.hyrz.network.request.MessageReadRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.PrivateMessageResponse;
import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.persistence.MessageDatabase;
import com.calmevel.hyrz.utils.AudioPlayer;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SystemUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

import java.math.BigDecimal;
import java.util.List;

public class PrivateLetterFragment extends BaseFragment {

    //联系人各异
    private String channel;
    private String userName;
    //是否正在播放
    private boolean isPlaying = false;
    public PrivateLetterAdapter adapter;
    public RecyclerView rv;
    //音频播放
    private ImageView play;
    /**
     * Rebuilt by initAudio on every new playback and null until the first audio tap, so onPause
     * and resolveResetPlay touch it only when isPlaying is true.
     */
    private AudioPlayer audioPlayer;
    private int duration;
    /**
     * Path of the clip tapped last. audioClick compares it with the tapped path to decide whether
     * the tap targets the clip already playing.
     */
    private String audioPath;

    private LinearLayoutManager layoutManager;
    /**
     * Set true by onScrolled and never cleared in this class, so after the first scroll callback
     * the idle check in onScrollStateChanged always sees true.
     */
    private boolean isHasMore;


    //滚动监听
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
//开始拖动时关闭键盘
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Starting a drag posts CloseKeyboardEvent so that subscribers close the keyboard
                // while the user scrolls.
                EventBus.getDefault().post(new CloseKeyboardEvent());
            }

//滑动到底部
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isHasMore) {
                // The end of the list is reached when the last visible position is itemCount - 1;
                // for example, with 20 items, position 19 visible gives 19 + 1 == 20.
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                //停止滑动 到底部滑动条消失
                if (lastVisibleItemPosition + 1 == layoutManager.getItemCount()) {
//各种判定是否还继续加载滚动
                    if (SystemUtils.isNetworkAvailable(MainApplication.getApp()) && adapter.hasMore != null
                            && !adapter.hasMore.equals("loading"))
                        adapter.hasMore = "true";
                    // When the network is available, the lines above force any non-null hasMore to
                    // "true", unless a page is still on its way. Offline, a page loads only if the
                    // adapter itself left hasMore as "true", and a null hasMore never loads.
                    if (adapter.hasMore != null && adapter.hasMore.equals("true")) {

                        // hasMore is flipped to "loading" before the delayed load, so further idle
                        // events cannot queue another page until the page or the server's answer
                        // sets it again.
                        adapter.hasMore = "loading";
                        // Status 0 is set while the delayed page load is pending; status 3 is set
                        // once the local page has been added or the server request issued.
                        adapter.updateLoadStatus(PrivateLetterAdapter.LOAD_MORE);
                        // Runs the load 250 ms later through a Handler bound to the thread running
                        // this scroll callback.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //加载更多操作
                                List<ConversationMessage> allMessage = MessageDatabase.getAllMessage(channel, adapter.beforeTs);
                                // Local pages come first: messages older than adapter.beforeTs.
                                // The server is asked only when the database has nothing older,
                                // using the same timestamp as the before parameter.
                                if (!allMessage.isEmpty()) {
                                    adapter.addMessage(allMessage);
                                } else {

                                    getHistoryMessage(adapter.beforeTs);
                                }
                                adapter.updateLoadStatus(PrivateLetterAdapter.LOAD_END);
                            }

                        }, 250);

                    }
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Any scroll with dy >= 0 arms the end-of-list check, including a dy of 0, which
            // RecyclerView also reports after a layout pass.
            if (dy >= 0) {
                isHasMore = true;
            }
        }
    };

    /**
     * 监听到私信消息
     */
    Subscription<PrivateLetterEvent> chatEventSubscription = new Subscription<PrivateLetterEvent>() {
        @Override
        public void handleMessage(PrivateLetterEvent message) {
            // Null messages and those of other conversations are ignored. Messages whose sender id
            // matches the stored user's id are skipped, because the user's own sends reach the list
            // through MeSendEvent instead.
            if (!channel.equals(message.channel)) {
                return;
            }
            if (message.message != null && !message.message.sender.id.equals(PreferencesStore.getInstance().getUserInfo().id)) {
                adapter.addReplyMessage(message.message);
                // Position 0 is the newest message in the reversed layout, so this scrolls to the
                // latest entry.
                rv.smoothScrollToPosition(0);
            }
        }
    };

    /**
     * 监听自动移动底部
     */
    Subscription<SmoothPrivateLetterEvent> focusUpEventSubscription = new Subscription<SmoothPrivateLetterEvent>() {
        @Override
        public void handleMessage(SmoothPrivateLetterEvent message) {
            // A stored keyboard height of 0 leaves the list where it is; otherwise the list
            // scrolls to position 0 after a 100 ms delay.
            int keyboardHeight = PreferencesStore.getInstance().getKeyboardHeight();
            if (keyboardHeight != 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rv.smoothScrollToPosition(0);
                    }
                }, 100);
            }
        }
    };

    /**
     * 监听到发送私信
     */
    Subscription<MeSendEvent> meSendEventSubscription = new Subscription<MeSendEvent>() {
        @Override
        public void handleMessage(MeSendEvent message) {
            // A send event with neither text nor attachment only shows an internal-error toast and
            // adds nothing to the list.
            if (message.text == null && message.attachment == null) {
                ToastUtil.show(R.string.error_internal);
            } else {
                // Status 1 is set before the outgoing message is appended, and the list then
                // scrolls to the newest position.
                adapter.updateLoadStatus(PrivateLetterAdapter.SENDING);
                adapter.addMeMessage(message.text, message.attachment);
                rv.smoothScrollToPosition(0);
            }
        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_private_letter, container, false);

//聊天列表
        rv = (RecyclerView) root.findViewById(R.id.fragment_private_letter_rv);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setStackFromEnd(true);
        // Reverse layout puts adapter position 0 at the edge where the list starts, which is why
        // the newest message is kept at index 0 and every jump to the latest message targets
        // position 0.
        layoutManager.setReverseLayout(true);
        // audioClick is a field initializer, so it is already assigned when onCreateView runs and
        // the adapter receives a real listener.
        adapter = new PrivateLetterAdapter(getContext(), audioClick);

        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        rv.addOnScrollListener(onScrollListener);
        rv.setItemAnimator(new DefaultItemAnimator());

        // The channel keys every database query and request in this fragment, so the hosting
        // activity must be launched with intent_pl_channel set.
        channel = getActivity().getIntent().getStringExtra("intent_pl_channel");

        userName = getActivity().getIntent().getStringExtra("intent_pl_username");
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Posts OpenMessageEvent and reports the newest stored timestamp as read, before the
        // subscriptions are registered and local history is loaded.
        EventBus.getDefault().post(new OpenMessageEvent());
        rePostMessageRead(channel);
        // Registration happens after onCreateView has built adapter and rv, so the handlers can
        // use both at once.
        EventBus.getDefault().register(chatEventSubscription);
        EventBus.getDefault().register(focusUpEventSubscription);
        EventBus.getDefault().register(meSendEventSubscription);
        adapter.updateSendStatus(PrivateLetterAdapter.SENDSUCCESS);
        // A null beforeTs loads the latest stored page; scrollToPosition(0) then shows the newest
        // message.
        List<ConversationMessage> allMessage = MessageDatabase.getAllMessage(channel, null);
        adapter.addMessage(allMessage);
        rv.scrollToPosition(0);
    }

    @Override
    public void onDestroyView() {
        // Unregisters what onViewCreated registered, so a destroyed view is no longer updated.
        super.onDestroyView();
        EventBus.getDefault().unregister(chatEventSubscription);
        EventBus.getDefault().unregister(focusUpEventSubscription);
        EventBus.getDefault().unregister(meSendEventSubscription);
    }

    private View.OnClickListener audioClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each audio bubble carries its clip path and duration as view tags under
            // icc_tag_audio_path and icc_tag_audio_duration.
            String path = (String) v.getTag(R.id.icc_tag_audio_path);
            // Tapping a different bubble while a clip plays first tints the old icon black and
            // stops the old clip, so the code below treats the tap as a fresh start.
            if (isPlaying && !audioPath.equals(path)) {
//停止正在播放的其他音频
                play.clearColorFilter();
                play.setColorFilter(getContext().getResources().getColor(R.color.black));
                audioPlayer.pause();
                audioPlayer.stop();
                isPlaying = false;
            }
            audioPath = path;
            duration = (int) v.getTag(R.id.icc_tag_audio_duration);

            // The clicked view must be a LinearLayout that contains iv_audio_play, or the cast
            // fails.
            LinearLayout vg = (LinearLayout) v;
            play = (ImageView) vg.findViewById(R.id.iv_audio_play);
            // Example: tap A while idle and A starts with a bg tint; tap A again and it stops with
            // a black tint; tap B while A plays and A is stopped above, then B starts here.
            if (!isPlaying) {
                play.clearColorFilter();
                play.setColorFilter(getContext().getResources().getColor(R.color.bg));
                initAudio();
                audioPlayer.playUrl(path);
                isPlaying = true;
            } else {
                play.clearColorFilter();
                play.setColorFilter(getContext().getResources().getColor(R.color.black));
                audioPlayer.pause();
                audioPlayer.stop();
                isPlaying = false;
            }
        }
    };

    /**
     * Runs on handler message -28. It clears isPlaying and pauses, but does not call stop or
     * change the icon tint.
     */
    private void resolveResetPlay() {
        if (isPlaying) {
            isPlaying = false;
            audioPlayer.pause();
        }
    }


    /**
     * 获取更多历史记录
     */
    private void getHistoryMessage(String ts) {
        // Asks the server for up to 10 messages older than ts on this channel, under a task id of
        // history_message: plus the channel.
        HistoryMessageRequest historyMessageRequest = new HistoryMessageRequest(channel);
        historyMessageRequest.addParams("before", ts);
        historyMessageRequest.addParams("size", "10");
        new RequestLogic.Builder()
                .setTaskId("history_message:" + channel).setRequest(historyMessageRequest)
                .setListener(new KoalaTaskListener<PrivateMessageResponse>() {
                    @Override
                    protected void onResponse(PrivateMessageResponse result) {
                        // Only respCode 0 is handled. An empty page shows the load_null toast;
                        // otherwise the messages are stored in MessageDatabase, so later scrolls
                        // find them locally, and then merged into the adapter, which sets hasMore
                        // from the page; without one, "false" ends the pending load.
                        adapter.hasMore = "false";
                        if (result.respCode == 0) {
                            if (result.messages.isEmpty()) {
                                ToastUtil.show(R.string.load_null);
                            } else {
                                adapter.updateSendStatus(PrivateLetterAdapter.SENDSUCCESS);
                                MessageDatabase.addMessage(result.messages);
                                adapter.addMoreMessage(result);
                            }
                        }
                    }
                }).build().execute();
    }

    //上报已读记录
    public void rePostMessageRead(String channel) {
        // Reports the newest stored timestamp as read; nothing is sent when the channel has no
        // stored messages.
        String lastMessageTs = MessageDatabase.getLastMessageTs(channel);
        if (lastMessageTs != null) {
            // BigDecimal strips trailing zeros and writes the value without an exponent, for
            // example "12.500" becomes "12.5" and "1E+3" becomes "1000".
            lastMessageTs = new BigDecimal(lastMessageTs).stripTrailingZeros().toPlainString();
            MessageReadRequest messageReadRequest = new MessageReadRequest(channel);
            messageReadRequest.addParams("ts", lastMessageTs);
            new RequestLogic.Builder()
                    .setTaskId("message_read:" + channel).setRequest(messageReadRequest)
                    .setListener(new KoalaTaskListener<GeneralResponse>() {
                        @Override
                        protected void onResponse(GeneralResponse result) {
                            if (result.respCode == 0) {

                            }
                        }
                    }).build().execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Checks isPlaying before touching audioPlayer, because the player is null until the first
        // audio tap.
        if (isPlaying) {
            audioPlayer.pause();
            audioPlayer.stop();
        }
    }

    /**
     * Stops any clip still playing, then replaces audioPlayer with a new instance whose Handler
     * receives playback callbacks.
     */
    private void initAudio() {
        if (isPlaying) {
            audioPlayer.pause();
            audioPlayer.stop();
        }
        audioPlayer = new AudioPlayer(getActivity(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message code 0 clears isPlaying and tints the current icon black, and -28 goes
                // through resolveResetPlay.
                switch (msg.what) {
                    case 1:
                        int cut_time = (int) msg.obj;
                        break;
                    case 0:
                        isPlaying = false;
                        // play points to the icon of the bubble tapped last, so the end-of-clip
                        // reset lands on that bubble.
                        play.clearColorFilter();
                        play.setColorFilter(getContext().getResources().getColor(R.color.black));
                        break;
                    case -28:
                        resolveResetPlay();
                        break;
                }
            }
        });
    }
}
