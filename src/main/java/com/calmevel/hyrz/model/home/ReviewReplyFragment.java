/*
 * Shows one root reply above a paged list of its sub-replies, and handles copy, report and delete
 * actions on them. When intent_from_noti is "reply", getParentReply climbs from the notified reply
 * through each parent until it reaches one without a parent. That reply becomes the root, and the
 * topic ids, toolbar title and first page come from it; otherwise the root Replies object comes
 * straight from the intent. Sub-replies load ten at a time through getReviewReply, first on open
 * and then from the scroll listener using the adapter's hasMore and after_id. Tapping a card opens
 * a PopupReply whose callbacks copy, report through reportsDialog and reports, or delete through
 * deleteReplies.
 */
package com.calmevel.hyrz.model.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.DeleteRepliesRequest;
import com.calmevel.hyrz.network.request.ParentReplyRequest;
import com.calmevel.hyrz.network.request.ReportsRequest;
import com.calmevel.hyrz.network.request.ReviewReplyRequest;
import com.calmevel.hyrz.network.request.TopicDetailRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.PublishReplyResponse;
import com.calmevel.hyrz.network.response.RepliesResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.network.response.UserRolesResponse;
import com.calmevel.hyrz.network.response.model.Replies;
import com.calmevel.hyrz.utils.LoginUtils;
import com.calmevel.hyrz.utils.NotificationUtils;
import com.calmevel.hyrz.utils.PermissionUtils;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ReportS;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.LoadingDialog;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.PopupReply;

public class ReviewReplyFragment extends BaseFragment {

    private ReviewReplyAdapter adapter;
    /**
     * The root reply: read from the intent on the normal path, or built by getRoot on the
     * notification path.
     */
    public Replies replies;
    /**
     * Id of the root reply used for paging; on the notification path it first holds the notified
     * reply's id and is replaced once the root is found.
     */
    private String replyId;
    private String topicName;
    /**
     * Filled only on the notification path by getParentReply, which is also the only path where
     * the header click passes it on.
     */
    public String boardId;
    /**
     * Only the exact value "reply" selects the notification path, in onViewCreated and in the
     * header click.
     */
    public String fromNoti;
    public String topicUserId;
    public String reason;
    private String notificationId;
    private PopupReply reply;
    private MyTextView title;
    public String topicId;
    private LoadingDialog loadingDialog;
    private LinearLayout layout;
    private LinearLayoutManager mLayoutManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review_reply, container, false);

        loadingDialog = new LoadingDialog(getContext());

        // The keys "intent_replies_id" (a serialized Replies object) and "intent_replie_id" (a
        // plain id string) differ by one letter and carry different things.
        replies = (Replies) getActivity().getIntent().getSerializableExtra("intent_replies_id");
        replyId = getActivity().getIntent().getStringExtra("intent_replie_id");
        topicName = getActivity().getIntent().getStringExtra("intent_topic_name");
        fromNoti = getActivity().getIntent().getStringExtra("intent_from_noti");
        reason = getActivity().getIntent().getStringExtra("intent_noti_reason");
        topicUserId = getActivity().getIntent().getStringExtra("intent_user_id");
        notificationId = getActivity().getIntent().getStringExtra("intent_notification_id");

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.fragment_review_reply_rv);
        rv.addOnScrollListener(onScrollListener);
        // The adapter gets the topic author's id and the card tap listener declared below.
        adapter = new ReviewReplyAdapter(getContext(), topicUserId,listener);

        mLayoutManager = new LinearLayoutManager(getContext());

        rv.setLayoutManager(mLayoutManager);
        rv.setAdapter(adapter);

        title = (MyTextView) view.findViewById(R.id.tv_topic_title);

        // Without a name from the intent the header keeps its layout text until getTopicName fills
        // it in.
        if (!StringUtils.isEmpty(topicName))
            title.setText(String.format(getString(R.string.topic_from), topicName));

        layout = (LinearLayout) view.findViewById(R.id.layout_topic);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From a notification there is no topic screen underneath, so the header opens one
                // with the ids fetched in getParentReply; otherwise finishing the activity goes
                // back.
                if (fromNoti != null && fromNoti.equals("reply")) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), TopicDetailActivity.class);
                    intent.putExtra("intent_topic_id", topicId);
                    intent.putExtra("intent_board_id", boardId);
                    getContext().startActivity(intent);
                } else {
                    getActivity().finish();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The popup needs the activity, so it is made here rather than in onCreateView.
        reply = new PopupReply(getActivity(), popReplyClickListener);

        if (fromNoti != null && fromNoti.equals("reply")) {
            loadingDialog.show();
            // This Handler is created on the main thread, so the first request starts there half a
            // second after the loading dialog appears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getParentReply(replyId);
                }
            }, 500);
        } else {
            // This path requires the intent to carry a Replies object, since its id is read at
            // once.
            replyId = replies.id;
            adapter.setRootReplies(replies);
            getReviewReply(null, replyId);
        }

    }


    /**
     * Tap handler for a sub-reply card. The popup always opens; the second argument to show()
     * decides whether delete is offered: for the viewer's own replies it needs destroy_own_reply,
     * for others destroy_reply.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the card stored on the tapped view under the icc_tag_click_replies tag.
            ReviewRepliesCard card = (ReviewRepliesCard) v.getTag(R.id.icc_tag_click_replies);
            SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
            UserRolesResponse userRolesResponse = PreferencesStore.getInstance().getUserRoles();

            // Both rights are checked against the board of the reply's topic, so delete permission
            // is decided per board.
            boolean control = PermissionUtils.checkPermission(card.replies.topic.board_id, userRolesResponse.destroy_reply);
            boolean control_self = PermissionUtils.checkPermission(card.replies.topic.board_id, userRolesResponse.destroy_own_reply);
            // This compares the tapped card's author with the logged-in user.
            if (card.replies.user.id.equals(userInfo.id)) {
                if (control_self) {
                    reply.show(card.replies, true);
                } else {
                    reply.show(card.replies, false);
                }
            } else {
                if (control) {
                    reply.show(card.replies, true);
                } else {
                    reply.show(card.replies, false);
                }
            }
        }
    };

    private PopupReply.OnPopReplyClickListener popReplyClickListener = new PopupReply.OnPopReplyClickListener() {
        @Override
        public void onReplyClick(Replies replies) {

        }

        @Override
        public void onCopyClick(Replies replies) {
            StringUtils.copy(replies.body, getContext());
            ToastUtil.show(R.string.copy_success);
        }

        @Override
        public void onReportClick(Replies replies) {
            // Reporting needs a session; without one the user is told so and sent to login
            // instead.
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                LoginUtils.LoginActivity();
            } else {
                // Type 0 marks a reply; reports() sends "Reply" for any type other than 1.
                reportsDialog(0, replies.id);
            }
        }

        @Override
        public void onDeleteClick(Replies replies) {

            String rid = replies.id;

            // indexOf finds the position of the matching card so the same index can drive both the
            // removal and the animation.
            for(ReviewRepliesCard card: adapter.list) {
                int pos = adapter.list.indexOf(card);

                if(card.replies.id.equals(rid)) {
                    // The card leaves the list and the screen before the request is sent, so the
                    // row disappears before the server answers.
                    adapter.list.remove(pos);
                    adapter.notifyItemRemoved(pos);
                    deleteReplies(rid);
                    // Stopping right after the removal keeps the for-each loop from going on over
                    // a list it has just changed.
                    break;
                }
            }
        }
    };

    private void deleteReplies(final String id) {
        DeleteRepliesRequest deleteRepliesRequest = new DeleteRepliesRequest(id);
        new RequestLogic.Builder().setTaskId("delete_replies" + id).setRequest(deleteRepliesRequest).setListener(new KoalaTaskListener<GeneralResponse>() {
            @Override
            protected void onResponse(GeneralResponse result) {
                // Only success shows a message; any other code leaves the screen as it is.
                if(result.respCode == 0) {
                    ToastUtil.show(R.string.delete_success);
                }
            }
        }).build().execute();

    }

    /**
     * Offers four reasons as a single choice and sends the report on confirm, or hands "other" to
     * a screen that asks for text.
     */
    public void reportsDialog(final int type, final String id) {
        final String items[] = {getString(R.string.porno), getString(R.string.ad), getString(R.string.fraud), getString(R.string.other)};
        // A one-element array lets the anonymous listener change the selection; it starts at item
        // 0 to match the dialog's preselected choice.
        final String reportByName[] = {ReportS.getReportByName(items[0])};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.report));
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking the third item, for example, sets which to 2 and stores the report code
                // for the fraud string.
                reportByName[0] = ReportS.getReportByName(items[which]);
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Other" asks for the text on OtherReportActivity, which sends the report.
                if (reportByName[0].equals(ReportS.getReportByName(items[3]))) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), OtherReportActivity.class);
                    intent.putExtra("intent_report_type", type);
                    intent.putExtra("intent_report_id", id);
                    startActivity(intent);
                } else {
                    reports(type, id, reportByName[0]);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Type 1 reports a topic and any other value a reply; the chosen reason code is sent as given.
     */
    private void reports(int type, String id, String reason) {
        ReportsRequest reportsRequest = new ReportsRequest();
        if (type == 1) {
            reportsRequest.addParams("reportable_type", "Topic");

        } else {
            reportsRequest.addParams("reportable_type", "Reply");
        }
        reportsRequest.addParams("reportable_id", id);
        reportsRequest.addParams("reason", reason);
        new RequestLogic.Builder().setTaskId("reports" + id).setRequest(reportsRequest).setListener(new KoalaTaskListener<GeneralResponse>() {

            @Override
            protected void onResponse(GeneralResponse result) {
                if (result.respCode == 0) {
                    ToastUtil.show(R.string.repost_success);
                } else {
                    // Server errors are turned into a message through ShowError by their error
                    // code.
                    ToastUtil.show(ShowError.showError(result.respError.code));
                }
            }
        }).build().execute();
    }


    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Paging is checked only when scrolling stops, not on every scroll step.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                // With 11 items, a last visible position of 10 gives 10 + 1 == 11, so the bottom
                // row is visible and a load may start.
                if (lastVisibleItem + 1 == mLayoutManager.getItemCount() && adapter.hasMore != null && adapter.hasMore.equals("true")) {
                    // Cleared at once so further idle events cannot start a second load until the
                    // adapter's hasMore is "true" again.
                    adapter.hasMore = "false";
                    // 0: loading more
                    adapter.updateLoadStatus(ReviewReplyAdapter.LOAD_MORE);

                    // After one second the next page is requested from the adapter's after_id;
                    // LOAD_END is set right after the request starts, not when its response comes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getReviewReply(adapter.after_id, replyId);
                            // 3: loading finished
                            adapter.updateLoadStatus(ReviewReplyAdapter.LOAD_END);
                        }
                    }, 1000);
                }
            }
        }
    };

    /**
     * A null after_id asks for the first page; each call asks for at most 10 sub-replies and
     * passes the whole response to the adapter.
     */
    private void getReviewReply(String after_id, final String replies_id) {
        ReviewReplyRequest reviewReplyRequest = new ReviewReplyRequest(replies_id);
        reviewReplyRequest.addParams("after", after_id);
        reviewReplyRequest.addParams("count", "10");
        new RequestLogic.Builder().setTaskId("replies" + replies_id).setRequest(reviewReplyRequest).setListener(new KoalaTaskListener<RepliesResponse>() {
            @Override
            protected void onResponse(RepliesResponse result) {
                if (result.respCode == 0) {
                    // The loading dialog is dismissed on both outcomes, so it closes whichever
                    // path opened the screen.
                    loadingDialog.dismiss();
                    adapter.setSubReplies(result);
                } else {
                    loadingDialog.dismiss();
                    ToastUtil.show(ShowError.showError(result.respError.code));
                }
            }
        }).build().execute();
    }

    /**
     * Walks up the reply chain one request at a time: for a notified reply C whose parent is B,
     * whose parent is A, it fetches C, then B, then A, and A, having no parent_id, becomes the
     * root.
     */
    private void getParentReply(final String id) {
        ParentReplyRequest parentReplyRequest = new ParentReplyRequest(id);
        new RequestLogic.Builder().setTaskId("replies" + id).setRequest(parentReplyRequest).setListener(new KoalaTaskListener<PublishReplyResponse>() {
            @Override
            protected void onResponse(PublishReplyResponse result) {
                // The user may have left the screen before the answer came.
                if (getActivity() == null) {
                    return;
                }
                if (result.respCode == 0) {
                    if(result.parent_id != null) {
                        getParentReply(result.parent_id);
                    } else {
                        ReviewReplyActivity activity = (ReviewReplyActivity) getActivity();
                        // The cast requires this fragment to be hosted by ReviewReplyActivity; the
                        // title shows the root's floor number.
                        activity.toolbar.setTitle(result.floor_no + getString(R.string.floorStr));
                        boardId = result.topic.board_id;
                        topicId = result.topic.id;
                        replies = getRoot(result);
                        replyId = replies.id;

                        adapter.setRootReplies(replies);

                        // The topic title is fetched only when the intent did not supply one.
                        if(StringUtils.isEmpty(topicName)) {
                            getTopicName(topicId);
                        }

                        // Sub-replies are requested only after the root is known, since they are
                        // fetched by the root's id.
                        getReviewReply(null, replyId);
                    }

                } else if (result.respCode == 404) {
                    // reason is null when the screen was opened from a profile's reply list.
                    if (reason != null && !reason.equals("reply_deleted")) {
                        NotificationUtils.deleteNotification(notificationId);
                    }
                    ToastUtil.show(R.string.reply_already_delete);
                    getActivity().finish();
                } else {
                    loadingDialog.dismiss();
                    ToastUtil.show(ShowError.showError(result.respError.code));
                }

            }
        }).build().execute();
    }

    /**
     * Copies only the user, id, body and timestamp from the response; other fields of the new
     * Replies, such as its topic, stay unset.
     */
    private Replies getRoot(PublishReplyResponse result) {
        Replies root = new Replies();
        root.user = result.user;
        root.id = result.id;
        root.body = result.body;
        root.ts = result.ts;

        return root;
    }

    /**
     * The listener runs in BACKGROUND mode, so the result is posted to the main looper before
     * views are touched; a failed request leaves the title unchanged.
     */
    private void getTopicName(final String topicId) {
        TopicDetailRequest topicDetailRequest = new TopicDetailRequest(topicId);
        new RequestLogic.Builder().setTaskId("topic " + topicId).setRequest(topicDetailRequest).setListener(new KoalaTaskListener<TopicDetailResponse>(KoalaTaskListener.MODE.BACKGROUND)
        {

            @Override
            protected void onResponse(final TopicDetailResponse result) {
                if(result.respCode == 0) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have left its activity before the posted update
                            // runs, and getString needs it attached.
                            if (getActivity() == null) {
                                return;
                            }
                            topicName = result.title;
                            title.setText(String.format(getString(R.string.topic_from), topicName));
                        }
                    });
                }

            }
        }).build().execute();
    }
}
