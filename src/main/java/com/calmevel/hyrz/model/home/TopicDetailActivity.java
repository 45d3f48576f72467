/*
 * Shows one topic's detail screen. The activity hosts a detail fragment in its content area and
 * drives the toolbar menu, which is built from MenuSetEvent objects delivered over the event bus
 * and rebuilt from the cached event's flags. Menu items either open other screens with the topic
 * id, show a share popup fed by the fragment's loaded response, or send server requests that star,
 * unstar, delete, close, reopen or report the topic. Star results flip the cached favorited flag
 * and rebuild the menu. A successful delete posts a TopicDeleteEvent and finishes the screen, and
 * Weibo share replies return through onNewIntent into onResponse.
 */
package com.calmevel.hyrz.model.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.model.boards.PublishBoardContentActivity;
import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.CloseTopicRequest;
import com.calmevel.hyrz.network.request.DeleteTopicRequest;
import com.calmevel.hyrz.network.request.ReopenTopicRequest;
import com.calmevel.hyrz.network.request.ReportsRequest;
import com.calmevel.hyrz.network.request.StarredTopicRequest;
import com.calmevel.hyrz.network.request.UnStarredTopicRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.utils.AccessTokenKeeper;
import com.calmevel.hyrz.utils.LoginUtils;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ReportS;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.WXBitmapUtils;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyToolbar;
import com.calmevel.hyrz.views.PopupShareView;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

/**
 * Implements the Weibo share response callback so that results handed to handleWeiboResponse in
 * onNewIntent arrive in onResponse.
 */
public class TopicDetailActivity extends BaseActivity implements IWeiboHandler.Response {
    public MyToolbar toolbar;
    /**
     * Id of the topic on screen, read once from the launching intent; every request and task id
     * below is keyed on it. It is null when the caller left the extra out, as getStringExtra
     * returns null for a missing key.
     */
    private String topicId;
    private IWeiboShareAPI mWeiboShareAPI;
    private PopupShareView popupShareView;
    /**
     * Last menu state received from the bus. Its closed flag gates edit and delete, and the star
     * calls flip its favorited flag before rebuilding the menu.
     */
    private MenuSetEvent menuSetEvent;
    /**
     * Fragment added in onCreate; its response field supplies the data used for sharing, editing
     * and the delete event.
     */
    private TopicDetailFragment fragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);
        // The share API is created and registered here, before any Weibo reply can reach
        // onNewIntent.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, MainApplication.getApp().getWBAppid());
        mWeiboShareAPI.registerApp();
        toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicDetailActivity.this.finish();
            }
        });
        topicId = getIntent().getStringExtra("intent_topic_id");
        popupShareView = new PopupShareView(this, shareClickListener);
        // The toolbar title is replaced only when the caller passed a non-empty title; otherwise
        // the layout's own title stays.
        String title = getIntent().getStringExtra("intent_toolbar_titile");
        if (!StringUtils.isEmpty(title)){
            toolbar.setTitle(title);
        }
        // The toolbar menu is built only when a MenuSetEvent reaches this subscription, so it must
        // be registered before events are posted.
        EventBus.getDefault().register(menuSetEventSubscription);
        // Created through Fragment.instantiate with the application context and no arguments, then
        // added under its class name as tag. commitAllowingStateLoss lets the transaction run even
        // after state was saved, at the cost of it not being kept on restore. A recreated activity
        // gets its fragment back from the fragment manager under that tag.
        if (savedInstanceState == null) {
            fragment = (TopicDetailFragment)
                    Fragment.instantiate(MainApplication.getApp(), TopicDetailFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_content,fragment, TopicDetailFragment.class.getName()).show(fragment).commitAllowingStateLoss();
        } else {
            fragment = (TopicDetailFragment) getSupportFragmentManager().findFragmentByTag(TopicDetailFragment.class.getName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the subscription here stops the bus from calling setMenu on a destroyed
        // activity.
        EventBus.getDefault().unregister(menuSetEventSubscription);
    }

    /**
     * Single handler for every toolbar item, passed to setMenu each time the menu is rebuilt. It
     * always returns true, so the click counts as handled even for ids not listed.
     */
    private Toolbar.OnMenuItemClickListener listener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_share:
                    // Sharing uses whatever response the fragment holds at the moment of the tap.
                    popupShareView.show(fragment.response);
                    break;
                case R.id.action_starred:
                    // Starring needs a session; without one the user gets a toast and is sent to
                    // login, and no request is made.
                    if (PreferencesStore.getInstance().getSession() == null) {
                        ToastUtil.show(R.string.no_login);
                        LoginUtils.LoginActivity();
                    } else {
                        starredTopic();
                    }
                    break;
                case R.id.action_unstarred:
                    unstarredTopic(topicId);
                    break;
                case R.id.action_edit:
                    // Editing is refused for closed topics; otherwise the fragment's response goes
                    // to the publish screen under the edit extra.
                    if (menuSetEvent.closed) {
                        ToastUtil.show(R.string.topic_was_closed);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("intent_topic_edit", fragment.response);
                        intent.setClass(TopicDetailActivity.this, PublishBoardContentActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.action_move:
                    // The move screen receives only the topic id, under the same extra key this
                    // activity reads.
                    Intent intent = new Intent();
                    intent.setClass(TopicDetailActivity.this, MoveTopicActivity.class);
                    intent.putExtra("intent_topic_id", topicId);
                    startActivity(intent);
                    break;
                case R.id.action_open:
                    reOpenTopic();
                    break;
                case R.id.action_close:
                    closeTopic();
                    break;
                case R.id.action_delete:
                    // Deleting is refused for closed topics, the same rule as editing.
                    if (menuSetEvent.closed) {
                        ToastUtil.show(R.string.topic_was_closed);
                    } else {
                        deleteTopic(topicId);
                    }
                    break;
                case R.id.action_report:
                    // Reporting, like starring, needs a session and falls back to login without
                    // one.
                    if (PreferencesStore.getInstance().getSession() == null) {
                        ToastUtil.show(R.string.no_login);
                        LoginUtils.LoginActivity();
                    } else {
                        // Type 1 marks a topic report; reports() sends every other type as a reply
                        // report.
                        reportsDialog(1, topicId);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Builds platform share messages that all point to one link: share host + "/post/" + topic id,
     * so host H and id 42 give H/post/42. The title and excerpt become the text and the launcher
     * icon becomes the thumbnail.
     */
    PopupShareView.OnPopShareClickListener shareClickListener = new PopupShareView.OnPopShareClickListener() {
        @Override
        public void onWechatFriendClick(TopicDetailResponse response) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = NetworkConstants.getInstance().getShareHost() + "/post/" + response.id;
            WXMediaMessage msg = new WXMediaMessage(webpage);

            msg.title = response.title;
            msg.description = response.excerpt;

            // The launcher icon is decoded on every share and turned into bytes for the message
            // thumbnail.
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            msg.thumbData = WXBitmapUtils.bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = WXBitmapUtils.buildTransaction("webPage");
            req.message = msg;
            // The session scene sends the page to a single chat; the moments handler below is
            // identical except that it uses the timeline scene.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            MainApplication.getApp().getWxApi().sendReq(req);
        }

        @Override
        public void onWechatMomentsClick(TopicDetailResponse response) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = NetworkConstants.getInstance().getShareHost() + "/post/" + response.id;
            WXMediaMessage msg = new WXMediaMessage(webpage);

            msg.title = response.title;
            msg.description = response.excerpt;

            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            msg.thumbData = WXBitmapUtils.bmpToByteArray(thumb, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = WXBitmapUtils.buildTransaction("webPage");
            req.message = msg;
            // The timeline scene posts the same page to the user's moments instead of a chat.
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
            MainApplication.getApp().getWxApi().sendReq(req);
        }

        @Override
        public void onWeiboClick(TopicDetailResponse response) {
            WebpageObject mediaObject = new WebpageObject();
            // Each media object gets a fresh GUID as its identify value, so repeated shares are
            // never the same object.
            mediaObject.identify = Utility.generateGUID();
            mediaObject.title = response.title;
            mediaObject.description = response.excerpt;

            // 设置缩略图
            Bitmap bitmap = BitmapFactory.decodeResource(TopicDetailActivity.this.getResources(), R.mipmap.ic_launcher);
            mediaObject.setThumbImage(bitmap);
            // Same link as the WeChat shares; the title is also used as the default text and as a
            // separate text object.
            mediaObject.actionUrl = NetworkConstants.getInstance().getShareHost() + "/post/" + response.id;
            mediaObject.defaultText = response.title;

            TextObject textObject = new TextObject();
            textObject.text = response.title;

            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            weiboMessage.textObject = textObject;
            weiboMessage.mediaObject = mediaObject;
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // Current time in milliseconds serves as the transaction id for this request.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;
            //  AuthInfo sdk 初始化
            AuthInfo authInfo = new AuthInfo(TopicDetailActivity.this, MainApplication.getApp().getWBAppid(), MainApplication.getApp().getWBUrl(), MainApplication.getApp().getWBScope());
            // A stored token is reused when one exists; when none is stored, an empty string is
            // passed along with authInfo.
            Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(TopicDetailActivity.this.getApplicationContext());
            String token = "";
            if (accessToken != null) {
                token = accessToken.getToken();
            }
            mWeiboShareAPI.sendRequest(TopicDetailActivity.this, request, authInfo, token, new WeiboAuthListener() {

                @Override
                public void onWeiboException(WeiboException arg0) {
                }

                @Override
                public void onComplete(Bundle bundle) {
                    // After a fresh authorization, the token parsed from the result bundle is
                    // saved, so the next share can read it back above.
                    Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
                    AccessTokenKeeper.writeAccessToken(TopicDetailActivity.this.getApplicationContext(), newToken);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    };

    /**
     * Sends a star request for the current topic. On respCode 0 it clears the menu, marks the
     * cached event as favorited and rebuilds the admin menu from it, then shows a toast. Other
     * codes leave the menu and the flag unchanged.
     */
    private void starredTopic() {
        StarredTopicRequest request = new StarredTopicRequest();
        request.addParams("topic_id", topicId);
        new RequestLogic.Builder()
                .setTaskId("starred topics " + topicId + " reactions_count")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            toolbar.getMenu().clear();
                            menuSetEvent.favorited = true;
                            setMenu(toolbar, R.menu.menu_admin, menuSetEvent, listener);
                            ToastUtil.show(R.string.star_success);
                        }
                    }
                })
                .build().execute();
    }

    /**
     * Mirror of starredTopic that takes the id as a parameter. On respCode 0 it sets favorited to
     * false and rebuilds the menu the same way.
     */
    private void unstarredTopic(String id) {
        UnStarredTopicRequest request = new UnStarredTopicRequest();
        request.addParams("topic_id", id);
        new RequestLogic.Builder()
                .setTaskId("un starred topics " + id + " reactions_count")
                .setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            toolbar.getMenu().clear();
                            menuSetEvent.favorited = false;
                            setMenu(toolbar, R.menu.menu_admin, menuSetEvent, listener);
                            ToastUtil.show(R.string.unstar_success);
                        }
                    }
                })
                .build().execute();
    }

    /**
     * Deletes the topic by id. On success it posts a TopicDeleteEvent carrying the fragment's
     * response for any bus subscribers, shows a toast and finishes the activity; on other codes
     * the screen stays open.
     */
    private void deleteTopic(String id) {
        DeleteTopicRequest request = new DeleteTopicRequest(id);
        new RequestLogic.Builder().setTaskId("deleteTopic" + id).setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (0 == result.respCode) {
                            EventBus.getDefault().post(new TopicDeleteEvent(fragment.response));
                            ToastUtil.show(R.string.delete_success);
                            finish();
                        }
                    }
                }).build().execute();
    }

    /**
     * Asks the server to close the current topic. Success marks the cached event as closed,
     * rebuilds the menu and shows a toast; any other code shows the message ShowError gives for
     * the server's error code.
     */
    private void closeTopic() {
        CloseTopicRequest request = new CloseTopicRequest();
        request.addParams("topic_id", topicId);
        new RequestLogic.Builder().setRequest(request).setTaskId("close_topic_" + topicId)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (0 == result.respCode) {
                            toolbar.getMenu().clear();
                            menuSetEvent.closed = true;
                            setMenu(toolbar, R.menu.menu_admin, menuSetEvent, listener);
                            ToastUtil.show(R.string.close_success);
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }

    /**
     * Asks the server to reopen the current topic, handling success and error codes the same way
     * as closeTopic.
     */
    private void reOpenTopic() {
        ReopenTopicRequest request = new ReopenTopicRequest();
        request.addParams("topic_id", topicId);
        new RequestLogic.Builder().setRequest(request).setTaskId("reOpen_topic_" + topicId)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (0 == result.respCode) {
                            toolbar.getMenu().clear();
                            menuSetEvent.closed = false;
                            setMenu(toolbar, R.menu.menu_admin, menuSetEvent, listener);
                            ToastUtil.show(R.string.reOpen_success);
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }

    /**
     * Shows a single-choice list of four reasons with the first one preselected. The chosen
     * reason's key is held in a one-element array because the anonymous listeners can only capture
     * final locals but still have to update it. On confirm, the fourth option opens
     * OtherReportActivity with the type and id, and any other option is sent at once through
     * reports().
     */
    public void reportsDialog(final int type, final String id) {
        final String[] items = {getString(R.string.porno), getString(R.string.ad), getString(R.string.fraud), getString(R.string.other)};
        // Starts as the first item's key, so confirming without touching the list reports that
        // reason.
        final String[] reportByName = {ReportS.getReportByName(items[0])};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.report));
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each selection replaces the stored key with the one ReportS gives for the tapped
                // label.
                reportByName[0] = ReportS.getReportByName(items[which]);
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Compares keys rather than positions, so this branch runs whenever the stored key
                // equals the key of the fourth label.
                if (reportByName[0].equals(ReportS.getReportByName(items[3]))) {
                    Intent intent = new Intent();
                    intent.setClass(TopicDetailActivity.this, OtherReportActivity.class);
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
     * Type 1 is sent as a "Topic" report and any other value as a "Reply"; the reason is the
     * ReportS key chosen in the dialog. On success a toast confirms it, and on failure the value
     * ShowError.showError returns for the error code is shown as a toast.
     */
    private void reports(int type, String id, String reason) {
        ReportsRequest request = new ReportsRequest();
        if (type == 1) {
            request.addParams("reportable_type", "Topic");
        } else {
            request.addParams("reportable_type", "Reply");
        }
        request.addParams("reportable_id", id);
        request.addParams("reason", reason);
        new RequestLogic.Builder().setTaskId("reports" + id).setRequest(request)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0) {
                            ToastUtil.show(R.string.repost_success);
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                    }
                }).build().execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, TopicDetailActivity.this);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        System.out.println(baseResponse.errMsg);
        switch (baseResponse.errCode) {
            default:
                break;
        }
    }

    /**
     * Every MenuSetEvent replaces the cached state and rebuilds the admin menu with the shared
     * click listener.
     */
    private Subscription<MenuSetEvent> menuSetEventSubscription = new Subscription<MenuSetEvent>() {
        @Override
        public void handleMessage(MenuSetEvent event) {
            menuSetEvent = event;
            setMenu(toolbar, R.menu.menu_admin, event, listener);
        }
    };
}
