/*
 * Base screen for the app's activities, giving them a light status bar and direction-aware
 * transition animations. startActivity and finish are overridden so each navigation can pick its
 * animation from the target class or the current class. Screens that behave like modal pages slide
 * up from the bottom and slide back down. Ordinary screens slide in from the right and out to the
 * left. setMenu inflates toolbar menus and, for topic screens, reveals the actions the current
 * user may take, using the stored session and role permissions.
 */
package com.calmevel.hyrz.controller;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.boards.PublishBoardContentActivity;
import com.calmevel.hyrz.model.home.MenuSetEvent;
import com.calmevel.hyrz.model.home.MoveTopicActivity;
import com.calmevel.hyrz.model.home.ReviewReplyActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.home.TopicLoadImageActivity;
import com.calmevel.hyrz.model.home.WebViewActivity;
import com.calmevel.hyrz.model.message.PrivateLetterActivity;
import com.calmevel.hyrz.model.message.TakeVideoActivity;
import com.calmevel.hyrz.model.my.CutPhotoActivity;
import com.calmevel.hyrz.model.my.InvitationActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;
import com.calmevel.hyrz.model.my.ModifyNicknameActivity;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.model.my.MyProfileEditActivity;
import com.calmevel.hyrz.network.im.WebSocketClient;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.network.response.UserRolesResponse;
import com.calmevel.hyrz.utils.PermissionUtils;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.views.MyToolbar;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light-status-bar flag exists only from API 23, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        WebSocketClient.getInstance().screenStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        WebSocketClient.getInstance().screenStopped();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // An implicit intent (a chooser, a view action) names no screen of this app and keeps
        // the system's transition.
        if (intent.getComponent() == null) {
            return;
        }
        // Opening any of these modal-style screens slides it up from the bottom, whichever
        // activity starts it.
        if (LoginHomeActivity.class.getName().equals(intent.getComponent().getClassName()) || MyProfileEditActivity.class.getName().equals(intent.getComponent().getClassName()) ||
                MoveTopicActivity.class.getName().equals(intent.getComponent().getClassName()) || WebViewActivity.class.getName().equals(intent.getComponent().getClassName()) || CutPhotoActivity.class.getName().equals(intent.getComponent().getClassName()) ||
                InvitationActivity.class.getName().equals(intent.getComponent().getClassName()) || CheckInvitationActivity.class.getName().equals(intent.getComponent().getClassName()) || PublishBoardContentActivity.class.getName().equals(intent.getComponent().getClassName())) {
            overridePendingTransition(R.anim.start_slide_in_bottom, 0);
        } else if (this instanceof MyProfileActivity || this instanceof TopicLoadImageActivity) {
            if (intent.getComponent().getClassName().equals(TopicDetailActivity.class.getName()) ||
                    intent.getComponent().getClassName().equals(ReviewReplyActivity.class.getName()) ||
                    intent.getComponent().getClassName().equals(PrivateLetterActivity.class.getName())) {
                overridePendingTransition(R.anim.start_slide_in_right, 0);
            }
        } else {
            overridePendingTransition(R.anim.start_slide_in_right, 0);
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (this instanceof LoginHomeActivity || this instanceof ModifyNicknameActivity || this instanceof MyProfileEditActivity ||
                this instanceof TakeVideoActivity || this instanceof WebViewActivity || this instanceof CutPhotoActivity ||
                this instanceof InvitationActivity || this instanceof CheckInvitationActivity || this instanceof PublishBoardContentActivity) {
            overridePendingTransition(0, R.anim.finish_slide_out_bottom);
        } else if (!(this instanceof HomeActivity)){
            overridePendingTransition(0, R.anim.finish_slide_out_left);
        }
    }

    /**
     * The listener is set before inflation; the menu only needs to exist when an item is clicked.
     */
    protected void setMenu(MyToolbar toolbar, int menuId, Toolbar.OnMenuItemClickListener listener) {
        toolbar.setOnMenuItemClickListener(listener);
        toolbar.inflateMenu(menuId);
    }

    /**
     * Needs a logged-in or guest user record and a roles record from PreferencesStore, because
     * both are dereferenced without a null check. This method only ever makes items visible and
     * never hides them. Whether an item starts out hidden depends on the menu resource.
     */
    protected void setMenu(MyToolbar toolbar, int menuId, MenuSetEvent event, Toolbar.OnMenuItemClickListener listener) {
        toolbar.setOnMenuItemClickListener(listener);
        toolbar.inflateMenu(menuId);
        SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
        UserRolesResponse userRoles = PreferencesStore.getInstance().getUserRoles();
        // Each flag checks whether a role list grants the action on this topic's board.
        boolean destroyTopic = PermissionUtils.checkPermission(event.boardId, userRoles.destroy_topic);
        boolean destroyOwnTopic = PermissionUtils.checkPermission(event.boardId, userRoles.destroy_own_topic);
        boolean updateOwnTopic = PermissionUtils.checkPermission(event.boardId, userRoles.update_own_topic);
        boolean moveTopic = PermissionUtils.checkPermission(event.boardId, userRoles.move_topic);
        boolean closeTopic = PermissionUtils.checkPermission(event.boardId, userRoles.close_topic);
        boolean openTopic = PermissionUtils.checkPermission(event.boardId, userRoles.open_topic);
        // A user with no id (not logged in) gets no star, edit, delete, move or open/close items;
        // only the share icon tint below is applied.
        if (!StringUtils.isEmpty(userInfo.id)) {
            if (event.favorited) {
                toolbar.getMenu().findItem(R.id.action_unstarred).setVisible(true);
            } else {
                toolbar.getMenu().findItem(R.id.action_starred).setVisible(true);
            }

            // Ownership decides which permission governs delete. For example, with user id 7 and
            // event.ownId 7, destroy_own_topic shows delete and update_own_topic shows edit. With
            // event.ownId 9, only destroy_topic can show delete, and edit is never offered.
            if (userInfo.id.equals(event.ownId)) {
                if (destroyOwnTopic) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                }

                if (updateOwnTopic) {
                    toolbar.getMenu().findItem(R.id.action_edit).setVisible(true);
                }
            } else {
                if (destroyTopic) {
                    toolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                }
            }

            if (moveTopic) {
                toolbar.getMenu().findItem(R.id.action_move).setVisible(true);
            }

            // Either the close or the open permission reveals the single toggle that fits the
            // current state: a closed topic shows "open", and an open topic shows "close".
            if (closeTopic) {
                if (event.closed) {
                    toolbar.getMenu().findItem(R.id.action_open).setVisible(true);
                } else {
                    toolbar.getMenu().findItem(R.id.action_close).setVisible(true);
                }
            }

            if (openTopic) {
                if (event.closed) {
                    toolbar.getMenu().findItem(R.id.action_open).setVisible(true);
                } else {
                    toolbar.getMenu().findItem(R.id.action_close).setVisible(true);
                }
            }
        }
        // Runs for every user, so the menu resource must contain action_share; its icon is tinted
        // gray on top of its own colours.
        toolbar.getMenu().findItem(R.id.action_share).getIcon().setColorFilter(getResources().getColor(R.color.menu_gray), PorterDuff.Mode.SRC_ATOP);
    }


}
