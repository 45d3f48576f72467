/*
 * Main tabbed screen: it hosts one visible fragment at a time in fragment_content and swaps
 * fragments by class name when a TabBarEvent arrives. It also registers this device for push with
 * AVInstallation and reacts to bus events. Login re-registers push and reloads roles and websocket
 * subscriptions. Other events toggle the notification badge, hide the tab bar during search and
 * clear the session on logout. onCreate registers every subscription and onDestroy unregisters the
 * same set. The views must be bound before initPush runs, because initPush writes to tabBar.
 */
package com.calmevel.hyrz.controller;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.HomeFragment;
import com.calmevel.hyrz.model.message.ChatEvent;
import com.calmevel.hyrz.model.message.NotificationFragment;
import com.calmevel.hyrz.model.message.ReLoadPrivateLetterEvent;
import com.calmevel.hyrz.model.my.MyFragment;
import com.calmevel.hyrz.model.my.SessionEvent;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.im.WebSocketClient;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.GetUserRolesRequest;
import com.calmevel.hyrz.network.response.UserRolesResponse;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MainTabBar;

public class HomeActivity extends BaseActivity{

    /**
     * The fragment now shown. switchToIndex(null) in onCreate sets it first, and the tab, back-key
     * and badge handlers read it assuming it is non-null.
     */
    private Fragment currentFragment;
    private MainTabBar tabBar;
    private RelativeLayout main_tab_layout;
    private FrameLayout fragment_content;
    /**
     * Shared WebSocketClient singleton, assigned in onCreate. The login, private-letter and
     * permission handlers call it.
     */
    private WebSocketClient client;

    /**
     * On each SessionEvent, registers the current push_id, refetches roles and rebuilds the
     * websocket subscriptions.
     */
    private Subscription<SessionEvent> pushSubscription = new Subscription<SessionEvent>() {
        @Override
        public void handleMessage(SessionEvent message) {
            initPush();
            getUserRoles();
            client.initSubscription();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The roles response only writes preferences or shows a toast, so it can start before the
        // views are bound.
        getUserRoles();
        main_tab_layout = (RelativeLayout) findViewById(R.id.main_tab_layout);
        fragment_content = (FrameLayout) findViewById(R.id.fragment_content);
        tabBar = (MainTabBar) findViewById(R.id.main_tab_bar);

        // Must follow the tabBar lookup, since initPush calls tabBar.setNotifyVisible.
        initPush();

        // HomeFragment first; the tab named by the extra is opened below.
        switchToIndex(null);
        // Each subscription registered here has a matching unregister in onDestroy, and a new one
        // needs both.
        EventBus.getDefault().register(updatePermissionEventSubscription);
        EventBus.getDefault().register(tabBarEventSubscription);
        EventBus.getDefault().register(searchShowEventSubscription);
        EventBus.getDefault().register(subscription);
        EventBus.getDefault().register(notiComeEventSubscription);
        EventBus.getDefault().register(chatEventSubscription);
        EventBus.getDefault().register(logoutEventSubscription);


        // Assigned before pushSubscription is registered, because that handler calls
        // client.initSubscription().
        client = WebSocketClient.getInstance();
        EventBus.getDefault().register(pushSubscription);
        // A Fragment class name in the extra opens that tab through the tab bar, so the highlight
        // moves with it; MyFragment's is the only one asked for.
        if (MyFragment.class.getName().equals(getIntent().getStringExtra("intent_key_fragment_name"))) {
            tabBar.findViewById(R.id.my).performClick();
        }
    }

    /**
     * Always stores the device id as "deviceToken". An empty push_id stores the literal "logout"
     * as pushID and hides the notify tab. Otherwise it routes push opens to HomeActivity, stores
     * the push_id and shows the tab. Both branches save in the background.
     */
    private void initPush() {
        AVInstallation.getCurrentInstallation().put("deviceToken", SystemUtils.getDeviceId());
        if(StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().push_id)){
            AVInstallation.getCurrentInstallation().put("pushID", "logout");
            AVInstallation.getCurrentInstallation().saveInBackground();
            tabBar.setNotifyVisible(false);
        }else {
            PushService.setDefaultPushCallback(this, HomeActivity.class);
            AVInstallation.getCurrentInstallation().put("pushID", PreferencesStore.getInstance().getUserInfo().push_id);
            AVInstallation.getCurrentInstallation().saveInBackground();
            tabBar.setNotifyVisible(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(updatePermissionEventSubscription);
        EventBus.getDefault().unregister(tabBarEventSubscription);
        EventBus.getDefault().unregister(searchShowEventSubscription);
        EventBus.getDefault().unregister(subscription);
        EventBus.getDefault().unregister(notiComeEventSubscription);
        EventBus.getDefault().unregister(chatEventSubscription);
        EventBus.getDefault().unregister(logoutEventSubscription);
        EventBus.getDefault().unregister(pushSubscription);
    }

    /**
     * Empty and without a super call, so no activity or fragment-manager state goes into outState,
     * and a recreated activity starts with no saved fragments.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    public Subscription<TabBarEvent> tabBarEventSubscription = new Subscription<TabBarEvent>() {


        @Override
        public void handleMessage(TabBarEvent message) {
            // Only the home and notify icons are reset, then notify is tinted black, before the
            // switch.
            if (message.isNoti) {
                tabBar.home.clearColorFilter();
                tabBar.notify.clearColorFilter();
                tabBar.notify.setColorFilter(getResources().getColor(R.color.black));
            }
            switchToIndex(message.fragmentName);
        }
    };

    /**
     * A null name means HomeFragment. Each fragment is tagged with its class name, so a tag lookup
     * reuses an instance added earlier. For example, the first TabBarEvent naming
     * NotificationFragment instantiates it with the application context, adds it under that tag,
     * hides currentFragment and shows the new one. A later event finds it by tag and only flips
     * visibility. The null branch hides nothing, because at startup there is no other fragment.
     * synchronized serialises calls on this activity.
     */
    private synchronized void switchToIndex(String name) {
        if (name == null) {
            Fragment first = getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
            if (first == null) {
                first = Fragment.instantiate(MainApplication.getApp(), HomeFragment.class.getName());
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, first, HomeFragment.class.getName()).commitAllowingStateLoss();
            } else {
                first = getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
            }
            getSupportFragmentManager().beginTransaction().show(first).commitAllowingStateLoss();
            currentFragment = first;
        } else {
            Fragment first = getSupportFragmentManager().findFragmentByTag(name);
            if (first == null) {
                first = Fragment.instantiate(MainApplication.getApp(), name);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, first, name).commitAllowingStateLoss();
            } else {
                first = getSupportFragmentManager().findFragmentByTag(name);
            }
            // Hide and show go in one transaction, so both fragments are never visible together.
            getSupportFragmentManager().beginTransaction().hide(currentFragment).show(first).commitAllowingStateLoss();
            currentFragment = first;
        }

    }

    public Subscription<SearchShowEvent> searchShowEventSubscription = new Subscription<SearchShowEvent>() {

        @Override
        public void handleMessage(SearchShowEvent message) {
            // The cast requires fragment_content's parent in activity_home to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fragment_content.getLayoutParams();

            // While search is shown, the tab layout becomes INVISIBLE and still takes space, so
            // the zero bottom margin lets the content draw over that area.
            if (message.isShow) {
                main_tab_layout.setVisibility(View.INVISIBLE);
                layoutParams.bottomMargin = 0;
                fragment_content.setLayoutParams(layoutParams);
            } else {
                main_tab_layout.setVisibility(View.VISIBLE);
                // Otherwise the bottom margin comes back as the theme's actionBarSize in pixels,
                // truncated to int (168.0 becomes 168), or 0 if the attribute is missing.
                TypedArray actionbarSizeTypedArray = obtainStyledAttributes(new int[]{
                        android.R.attr.actionBarSize
                });
                float h = actionbarSizeTypedArray.getDimension(0, 0);
                layoutParams.bottomMargin = (int) h;
                fragment_content.setLayoutParams(layoutParams);
                // The TypedArray is released once its value has been read.
                actionbarSizeTypedArray.recycle();
            }
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back during HomeFragment's search closes the search and consumes the key. Every other
        // case gets the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentFragment instanceof HomeFragment) {
                if (((HomeFragment) currentFragment).inSearch()) {
                    ((HomeFragment) currentFragment).closeSearch();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    Subscription<ReLoadPrivateLetterEvent> subscription = new Subscription<ReLoadPrivateLetterEvent>() {


        @Override
        public void handleMessage(ReLoadPrivateLetterEvent message) {
            // Reloads conversations, then turns off the refreshing state of the layout carried by
            // the event.
            client.initConversation();
            message.layout.setRefreshing(false);
        }
    };


    Subscription<UpdatePermissionEvent> updatePermissionEventSubscription = new Subscription<UpdatePermissionEvent>() {


        @Override
        public void handleMessage(UpdatePermissionEvent message) {
            // Conversations reload only while a session is stored.
            if (PreferencesStore.getInstance().getSession() != null) {
                client.initConversation();
            }
        }
    };

    private void getUserRoles() {
        GetUserRolesRequest request = new GetUserRolesRequest();
        // Task id "user_roles". A respCode of 0 saves the roles, and any other code shows the
        // message mapped from respError.code.
        new RequestLogic.Builder().setTaskId("user_roles").setRequest(request).setListener(new KoalaTaskListener<UserRolesResponse>() {
            @Override
            protected void onResponse(UserRolesResponse result) {
                if (result.respCode == 0) {
                    PreferencesStore.getInstance().saveUserRoles(result);
                }else {
                    ToastUtil.show(ShowError.showError(result.respError.code));
                }
            }
        }).build().execute();
    }

    Subscription<NotiComeEvent> notiComeEventSubscription = new Subscription<NotiComeEvent>() {


        @Override
        public void handleMessage(NotiComeEvent message) {
            // Class names are compared exactly, so only NotificationFragment itself counts. Away
            // from it, a read event hides the badge (INVISIBLE) and an unread one shows it. On
            // that screen the badge is always GONE.
            if (!currentFragment.getClass().getName().equals(NotificationFragment.class.getName())) {
                if (message.isRead) {
                    tabBar.noti_tag.setVisibility(View.INVISIBLE);
                } else {
                    tabBar.noti_tag.setVisibility(View.VISIBLE);
                }
            } else {
                tabBar.noti_tag.setVisibility(View.GONE);
            }

        }
    };


    Subscription<ChatEvent> chatEventSubscription = new Subscription<ChatEvent>() {
        @Override
        public void handleMessage(ChatEvent message) {
            // Messages sent by the stored user never raise the badge.
            if (message.message.sender.id.equals(PreferencesStore.getInstance().getUserInfo().id)) {
                return;
            }
            // This handler only shows the badge, never hides it. Clearing is left to
            // NotiComeEvent.
            if (!currentFragment.getClass().getName().equals(NotificationFragment.class.getName())) {
                tabBar.noti_tag.setVisibility(View.VISIBLE);
            }
        }
    };


    Subscription<LogoutEvent> logoutEventSubscription = new Subscription<LogoutEvent>() {
        @Override
        public void handleMessage(LogoutEvent message) {
            // Logout clears the stored session and hides the notify tab, then tells the user.
            PreferencesStore.getInstance().clearSession();
            tabBar.setNotifyVisible(false);
            ToastUtil.show(R.string.user_logout);
        }
    };
}
