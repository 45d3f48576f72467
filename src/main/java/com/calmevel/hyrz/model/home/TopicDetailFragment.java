/*
 * Shows one topic with its paged replies in a RecyclerView, plus a reply box for posting.
 * onCreateView reads the topic id from the host activity's intent and wires up the input, the send
 * button and the list. onViewCreated registers four event-bus subscriptions and calls loadDetail;
 * when that succeeds it fills the adapter body and then calls loadReplies with no cursor. Later
 * pages come from the scroll listener using the adapter's after_id, and posted replies come back
 * through PublishSuccessEvent rather than being inserted directly. The response field must be set
 * before the click and popup handlers run, because they read its board and user; send does nothing
 * until it is.
 */
package com.calmevel.hyrz.model.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.controller.PlaceholderFragment;
import com.calmevel.hyrz.model.boards.TopicUpdateEvent;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.PublishDetailRepliesCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.DeleteRepliesRequest;
import com.calmevel.hyrz.network.request.PublishReplyRequest;
import com.calmevel.hyrz.network.request.RepliesRequest;
import com.calmevel.hyrz.network.request.TopicDetailRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.PublishReplyResponse;
import com.calmevel.hyrz.network.response.RepliesResponse;
import com.calmevel.hyrz.network.response.SearchUserResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.network.response.UserRolesResponse;
import com.calmevel.hyrz.network.response.model.Replies;
import com.calmevel.hyrz.utils.LoginUtils;
import com.calmevel.hyrz.utils.NotificationUtils;
import com.calmevel.hyrz.utils.PermissionUtils;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.PopupReply;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TopicDetailFragment extends BaseFragment {

    private RecyclerView rv;

    private String topicId;

    private LinearLayoutManager mLayoutManager;
    private TopicDetailAdapter adapter;

    /**
     * Holds the last loaded topic. It is null until loadDetail succeeds or a TopicUpdateEvent
     * arrives, and several listeners dereference it without a check.
     */
    public TopicDetailResponse response;

    private EditText editText;
    private PopupReply reply;
    private View placeHolderView;

    private PlaceholderFragment placeholderFragment;
    private String publishReplyText;
    private SearchUserResponse userResponse;
    private Map<String, String> userMap;
    private String reason;
    private String notificationId;
    private ImageView icon;

    /**
     * Branches on the type tag set on the clicked reply view. Type 0 opens the action popup. Any
     * other value opens ReviewReplyActivity, with the keyboard requested for 1 and not requested
     * for 2.
     */
    private View.OnClickListener repliesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int type = (int) v.getTag(R.id.icc_rv_reply_click_type);
            Replies replies = (Replies) v.getTag(R.id.icc_rv_click_id);
            if (type == 0) {
                SessionResponse loginInfo = PreferencesStore.getInstance().getUserInfo();
                UserRolesResponse response = PreferencesStore.getInstance().getUserRoles();
                boolean destroy_reply = PermissionUtils.checkPermission(TopicDetailFragment.this.response.board.id, response.destroy_reply);
                boolean destroy_own_reply = PermissionUtils.checkPermission(TopicDetailFragment.this.response.board.id, response.destroy_own_reply);

                // Compares the reply's author with the logged-in user. The popup always appears:
                // for that user destroy_own_reply decides the boolean passed to show, for anyone
                // else destroy_reply does.
                if (replies.user.id.equals(loginInfo.id)) {
                    if (destroy_own_reply) {
                        reply.show(replies, true);
                    } else {
                        reply.show(replies, false);
                    }
                } else {
                    if (destroy_reply) {
                        reply.show(replies, true);
                    } else {
                        reply.show(replies, false);
                    }
                }

            } else {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ReviewReplyActivity.class);
                intent.putExtra("intent_topic_id", topicId);
                intent.putExtra("intent_topic_name", response.title);
                intent.putExtra("intent_board_id", TopicDetailFragment.this.response.board.id);
                intent.putExtra("intent_replies_id", replies);
                // For a type other than 1 or 2, no intent_show_ime extra is added at all.
                if (type == 1) {
                    intent.putExtra("intent_show_ime", true);
                } else if (type == 2) {
                    intent.putExtra("intent_show_ime", false);
                }
                startActivity(intent);
            }
        }
    };


    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Checks the whole text, not just the inserted characters. So any edit that leaves "@"
            // at the end, such as deleting whatever followed it, also opens the chooser.
            if (s.toString().endsWith("@")) {
                Intent intent = new Intent();
                intent.setClass(getContext(), AtChooseActivity.class);
                intent.putExtra("intent_at_tag", 3);
                intent.putExtra("intent_topic_id", topicId);
                getContext().startActivity(intent);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps publishReplyText in step with the box and tints the send icon gray when it is
            // empty or focus-coloured otherwise. sendClickListener reads this copy, not the
            // EditText.
            if (StringUtils.isEmpty(s.toString())) {
                publishReplyText = "";
                icon.setColorFilter(getResources().getColor(R.color.gray));
            } else {
                publishReplyText = s.toString();
                icon.setColorFilter(getResources().getColor(R.color.focus));
            }
        }
    };

    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // On delete-key down, if the text contains "@" and ends with a space, the span from
            // the last "@" up to but not including that space is removed when it looks like a
            // mention. For example, "hi @Tom " has indexAt 3 and indexSpace 7, so "@Tom" is
            // deleted and "hi  " remains.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    String str = editText.getText().toString();
                    if (str.length() != 0) {
                        int indexAt = str.lastIndexOf("@");
                        int indexSpace = str.lastIndexOf(" ");
                        if (!(indexAt == -1) && indexSpace == str.length() - 1) {


                            // Compiled on every delete press. It matches "@" followed by CJK
                            // ideographs, word characters or hyphens, and matches() needs the
                            // whole substring to be that mention, not words typed after it.
                            Pattern AT_PATTERN = Pattern.compile("@[\\u4e00-\\u9fa5\\w\\-]+");
                            Matcher at = AT_PATTERN.matcher(str.substring(indexAt, indexSpace));
                            if (at.matches()) {
                                editText.getText().delete(indexAt, indexSpace);
                            }
                        } else {
                            // Deleting the range from length to length removes nothing. In this
                            // branch the key is left entirely to the EditText's own handling.
                            editText.getText().delete(str.length(), str.length());
                        }
                    }
                }
            }
            // Returning false means the EditText still processes the key in its normal way after
            // this listener runs.
            return false;
        }
    };
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A missing session sends the user to login. Otherwise a reply needs the loaded topic
            // (nothing is sent before it loads), create_reply on its board and non-empty text.
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                LoginUtils.LoginActivity();
            } else if (TopicDetailFragment.this.response != null) {
                UserRolesResponse response = PreferencesStore.getInstance().getUserRoles();
                boolean create_reply = PermissionUtils.checkPermission(TopicDetailFragment.this.response.board.id, response.create_reply);
                if (create_reply) {
                    if (StringUtils.isEmpty(publishReplyText)) {
                        ToastUtil.show(R.string.input_null);
                    } else {
                        publishReply();
                    }
                } else {
                    ToastUtil.show(R.string.no_premission_to_reply);
                }
            }
        }
    };


    private PopupReply.OnPopReplyClickListener popReplyClickListener = new PopupReply.OnPopReplyClickListener() {
        @Override
        public void onReplyClick(Replies replies) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ReviewReplyActivity.class);
            intent.putExtra("intent_toolbar_titile", String.format(getString(R.string.floor), replies.floor_no));
            intent.putExtra("intent_topic_id", topicId);
            intent.putExtra("intent_topic_name", TopicDetailFragment.this.response.title);
            intent.putExtra("intent_replies_id", replies);
            intent.putExtra("intent_show_ime", true);
            intent.putExtra("intent_board_id", TopicDetailFragment.this.response.board.id);
            // This path also passes the topic author's id, which the list-click path does not.
            intent.putExtra("intent_user_id", TopicDetailFragment.this.response.user.id);
            startActivity(intent);
        }

        @Override
        public void onCopyClick(Replies replies) {
            StringUtils.copy(replies.body, getContext());
            ToastUtil.show(R.string.copy_success);
        }

        @Override
        public void onReportClick(Replies replies) {
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                LoginUtils.LoginActivity();
            } else {
                // The cast requires this fragment to be hosted by TopicDetailActivity.
                TopicDetailActivity act = (TopicDetailActivity) getActivity();
                act.reportsDialog(0, replies.id);
            }
        }

        @Override
        public void onDeleteClick(Replies replies) {
            String id = replies.id;
            // The card is removed from the list before the delete request is sent. A failed
            // request does not restore it; only success shows a toast. The break right after
            // removal is needed because the for-each would otherwise continue over a list that has
            // just been modified.
            for (BaseCard baseCard : adapter.list) {
                if (baseCard instanceof PublishDetailRepliesCard) {
                    int removePosi = adapter.list.indexOf(baseCard);
                    Replies _replies = ((PublishDetailRepliesCard) baseCard).replies;
                    if (_replies.id.equals(id)) {
                        adapter.list.remove(removePosi);
                        adapter.notifyItemRemoved(removePosi);
                        deleteReplies(id);
                        break;
                    }
                }
            }
        }
    };

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // Paging starts only when scrolling stops on the last item. For example, with 10 items
            // the last visible index is 9, and 9 + 1 == 10.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                //到底了
                if (lastVisibleItem + 1 == totalItemCount) {
                    //加载更多。。。
                    if (adapter.hasMore != null && adapter.hasMore.equals("true")) {
                        // Setting hasMore to "false" at once stops further idle events from
                        // starting a second load during the 1000 ms delay. The adapter is expected
                        // to reset it when the next page arrives.
                        adapter.hasMore = "false";
                        adapter.updateLoadStatus(TopicDetailAdapter.LOAD_MORE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadReplies(adapter.after_id);
                                adapter.updateLoadStatus(TopicDetailAdapter.LOAD_END);
                            }
                        }, 1000);
                    }
                }
            }
        }
    };

    private Subscription<WebViewLoadEvent> subscription = new Subscription<WebViewLoadEvent>() {
        @Override
        public void handleMessage(WebViewLoadEvent event) {
            // The getActivity check skips the transaction once the fragment is detached. The
            // placeholder added in onCreateView is removed and its container hidden when the web
            // content reports it has loaded.
            if (getActivity() != null) {
                getChildFragmentManager().beginTransaction().remove(placeholderFragment).commitAllowingStateLoss();
                placeHolderView.setVisibility(View.GONE);
            }
        }
    };

    private Subscription<PublishSuccessEvent> successEventSubscription = new Subscription<PublishSuccessEvent>() {
        @Override
        public void handleMessage(PublishSuccessEvent event) {
            // A new top-level reply is appended as a clone. Only on the first page does the list
            // scroll to the second-to-last adapter position. Any other event type is a nested
            // reply and goes to the given floor.
            if (event.type.equals("reply_topic_success")) {
                adapter.addOneReply(Replies.clone(event.rep));
                if (adapter.isFirstPage) {
                    rv.smoothScrollToPosition(adapter.getItemCount() - 2);
                }
            } else {
                int floor = event.floor;
                adapter.addReplyReply(Replies.clone(event.rep),floor);
            }
        }
    };

    Subscription<TopicUpdateEvent> topicUpdateEventSubscription = new Subscription<TopicUpdateEvent>() {
        @Override
        public void handleMessage(TopicUpdateEvent event) {
            // Replaces both the stored topic and topicId, then re-adds the body and reloads the
            // replies from the first page.
            response = event.response;
            topicId = event.response.id;

            // a first load again: addBody clears the list only without a page cursor
            adapter.after_id = null;
            adapter.addBody(event.response);
            loadReplies(null);
        }
    };

    Subscription<AtChooseEvent> atChooseEventSubscription = new Subscription<AtChooseEvent>() {
        @Override
        public void handleMessage(AtChooseEvent event) {
            // Only tag 0 is handled. The username is appended after the "@" the user already
            // typed, followed by a space, and that trailing space is what the delete-key handler
            // relies on to remove the mention as one unit.
            if (event.tag == 0) {
                userMap.put(event.user.id, event.user.username);
                editText.append(event.user.username + " ");
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tpoic_detail, container, false);
        userMap = new HashMap<>();
        // reason and notificationId are read here but used only in the 404 branch of loadDetail.
        reason = getActivity().getIntent().getStringExtra("intent_noti_reason");
        placeHolderView = root.findViewById(R.id.placeholader);
        // The placeholder covers the content until a WebViewLoadEvent removes it.
        placeholderFragment = PlaceholderFragment.getFragment(0);
        getChildFragmentManager().beginTransaction().replace(R.id.placeholader, placeholderFragment).commitAllowingStateLoss();

        topicId = getActivity().getIntent().getStringExtra("intent_topic_id");
        notificationId = getActivity().getIntent().getStringExtra("intent_notification_id");
        editText = (EditText) root.findViewById(R.id.publish_reply);
        editText.addTextChangedListener(watcher);
        editText.setOnKeyListener(keyListener);
        icon = (ImageView) root.findViewById(R.id.publish_reply_send_icon);
        icon.setColorFilter(getResources().getColor(R.color.gray));
        root.findViewById(R.id.publish_reply_send).setOnClickListener(sendClickListener);
        rv = (RecyclerView) root.findViewById(R.id.topic_detail_rv);
        mLayoutManager = new LinearLayoutManager(getContext());
        rv.setLayoutManager(mLayoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.addOnScrollListener(onScrollListener);
        // The adapter receives the topicId read from the intent, before any request has run.
        adapter = new TopicDetailAdapter(getActivity(), repliesClickListener, topicId);
        rv.setAdapter(adapter);
        // Touching the list closes the adapter's emoji panel. Returning false keeps normal
        // scrolling and clicks working.
        rv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                adapter.closeEmoji();
                return false;
            }
        });
        return root;
    }

    private void publishReply() {
        // Rewrites every "@username" in publishReplyText into StringUtils.AtFormat(username, id).
        // It changes the stored text itself rather than a copy.
        for (String str : userMap.keySet()) {
            String value = userMap.get(str);
            String result = StringUtils.AtFormat(value, str);
            publishReplyText = publishReplyText.replaceAll("@" + value, result);
        }
        PublishReplyRequest request = new PublishReplyRequest(topicId);
        request.addParams("body", publishReplyText);
        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("replies" + topicId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<PublishReplyResponse>() {
                    @Override
                    protected void onResponse(PublishReplyResponse result) {
                        // On success, clearing the box fires the watcher, which empties
                        // publishReplyText and grays the icon. The posted event makes
                        // successEventSubscription append the new reply.
                        if (result.respCode == 0) {
                            editText.setText(null);
                            ToastUtil.show(R.string.success);
                            EventBus.getDefault().post(new PublishSuccessEvent("reply_topic_success", result, 0));
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build();
        logic.execute();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        EventBus.getDefault().register(subscription);
        EventBus.getDefault().register(successEventSubscription);
        EventBus.getDefault().register(topicUpdateEventSubscription);
        EventBus.getDefault().register(atChooseEventSubscription);
        // The popup is created here, so it exists before any reply can be clicked.
        reply = new PopupReply(getActivity(), popReplyClickListener);
        loadDetail();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(subscription);
        EventBus.getDefault().unregister(successEventSubscription);
        EventBus.getDefault().unregister(topicUpdateEventSubscription);
        EventBus.getDefault().unregister(atChooseEventSubscription);
    }


    private void loadDetail() {
        // With no topic id, nothing is requested and the placeholder stays up.
        if (StringUtils.isEmpty(topicId)) {
            return;
        }
        TopicDetailRequest request = new TopicDetailRequest(topicId);
        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("topic " + topicId)
                .setRequest(request)
                .setListener(new KoalaTaskListener<TopicDetailResponse>() {

                    @Override
                    protected void onResponse(TopicDetailResponse result) {
                        // The user may have left the screen before the answer came.
                        if (getActivity() == null) {
                            return;
                        }
                        if (result.respCode == 0) {
                            // The response is stored before MenuSetEvent and loadReplies run,
                            // because the handlers they lead to read this.response.
                            TopicDetailFragment.this.response = result;
                            TopicDetailActivity act = (TopicDetailActivity) getActivity();
                            act.toolbar.setTitle(result.board.name);
                            adapter.addBody(result);
                            EventBus.getDefault().post(new MenuSetEvent(result.closed, result.favorited, result.board.id, result.user.id));
                            loadReplies(null);
                        } else if (result.respCode == 404) {

                            // On 404 the notification is deleted only when reason is non-null and
                            // is not "topic_deleted". Either way a toast is shown and the activity
                            // closes.
                            if (reason != null && !reason.equals("topic_deleted")) {
                                //删除这条通知
                                NotificationUtils.deleteNotification(notificationId);
                            }
                            ToastUtil.show(R.string.page_not_found);
                            getActivity().finish();
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build();
        logic.execute();
    }

    /**
     * after_id is null for the first page. Each request asks for 10 replies with up to 3 child
     * replies each. Because the task id includes after_id, the first page's id ends in "null" and
     * every page's id differs from the publish task's. Responses with a non-zero code are ignored.
     */
    private void loadReplies(String after_id) {
        RepliesRequest request = new RepliesRequest(topicId);
        request.addParams("after", after_id);
        request.addParams("count", "10");
        request.addParams("child_replies_size", "3");
        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("replies" + topicId + after_id)
                .setRequest(request)
                .setListener(new KoalaTaskListener<RepliesResponse>() {

                    @Override
                    protected void onResponse(RepliesResponse result) {
                        if (result.respCode == 0) {
                            adapter.addReplies(result);
                        }
                    }
                }).build();
        logic.execute();
    }

    /**
     * Called from onDeleteClick only after the card has already left the list. Only a successful
     * response gives feedback.
     */
    private void deleteReplies(String replies_id) {
        DeleteRepliesRequest request = new DeleteRepliesRequest(replies_id);
        RequestLogic logic = new RequestLogic.Builder()
                .setTaskId("delete_replies" + replies_id)
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {

                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            ToastUtil.show(R.string.delete_success);
                        }
                    }
                }).build();
        logic.execute();
    }

}
