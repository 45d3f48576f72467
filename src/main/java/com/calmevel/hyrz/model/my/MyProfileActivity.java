/*
 * Shows one user's profile as a header followed by a paged list of that user's topics or replies.
 * The user is found in one of three ways: directly by id, by name through a search and then an
 * info request, or as the logged-in account read from preferences. Only once the header is set
 * does getData load the first page. Tab clicks switch between topics and replies and reload, and
 * scrolling to the last row fetches the next page from the adapter's afterId. Users whose stored
 * roles allow banning get a menu that leads through a popup and a confirmation dialog to a ban
 * request. EventBus subscriptions refresh the header and drop deleted topics from the list.
 */
package com.calmevel.hyrz.model.my;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.model.home.TopicDeleteEvent;
import com.calmevel.hyrz.model.message.PrivateLetterActivity;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BannedUserRequest;
import com.calmevel.hyrz.network.request.SearchUserRequest;
import com.calmevel.hyrz.network.request.UserInfoRequest;
import com.calmevel.hyrz.network.request.UserRepliesRequest;
import com.calmevel.hyrz.network.request.UserTopicRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.RepliesResponse;
import com.calmevel.hyrz.network.response.SearchUserResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.network.response.UserRolesResponse;
import com.calmevel.hyrz.utils.LoginUtils;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyButton;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.MyToolbar;
import com.calmevel.hyrz.views.PopupBannedUser;

import java.math.BigDecimal;

public class MyProfileActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private MyProfileAdapter adapter;

    /**
     * Set true by any downward scroll and never cleared in this class. After the first downward
     * drag, every idle scroll state checks whether to load another page.
     */
    private boolean isHasMore;
    /**
     * 0 loads the user's topics and 1 loads their replies; getData reads this at call time, so set
     * it before calling.
     */
    private int type;
    /**
     * May start null and be filled in later by the search result or from preferences. The requests
     * read the field when they are built, not when the screen opens.
     */
    private String userId;
    private String userName;
    private MyToolbar toolbar;
    private PopupBannedUser popupBannedUser;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        mRecyclerView = (RecyclerView) findViewById(R.id.my_profile_rv);
        toolbar = (MyToolbar) findViewById(R.id.toolbar);
        // An id extra wins over a name extra; the name is only searched when no id is given.
        userId = getIntent().getStringExtra("intent_user_id");
        userName = getIntent().getStringExtra("intent_userName");
        toolbar.setTitle(getString(R.string.profile));
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        type = 0;

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(onScrollListener);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new MyProfileAdapter(this, onProfileClickListener);
        mRecyclerView.setAdapter(adapter);
        // With no id and no name the screen shows the logged-in account: the header comes from
        // stored user info and no user request is sent.
        if (StringUtils.isEmpty(userId)) {
            if (!StringUtils.isEmpty(userName)) {
                requestUser(userName);
            } else {
                userId = PreferencesStore.getInstance().getUserInfo().id;
                adapter.setHeader(PreferencesStore.getInstance().getUserInfo());
                getData(null);
            }
        } else {
            getUserInfo(userId);
        }
        // Adds the ban menu only for users whose stored roles permit banning.
        userBanned();
        EventBus.getDefault().register(subscription);
        EventBus.getDefault().register(deleteEventSubscription);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(subscription);
        EventBus.getDefault().unregister(deleteEventSubscription);
        super.onDestroy();
    }

    /**
     * The popup is built once and reused on every menu tap. It reports the chosen duration back
     * through clickListener, which leads to banAsk.
     */
    private void userBanned() {
        UserRolesResponse userRoles = PreferencesStore.getInstance().getUserRoles();
        boolean banUser = userRoles.ban_user;
        if (banUser) {
            popupBannedUser = new PopupBannedUser(this, clickListener);
            setMenu(toolbar, R.menu.menu_ban_user, new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    popupBannedUser.show();
                    return true;
                }
            });
        }
    }

    /**
     * Sends the target user id with end_time as a string. A zero respCode shows a toast; any other
     * code is silently ignored.
     */
    private void bannedUserRequest(String time) {
        BannedUserRequest request = new BannedUserRequest();
        request.addParams("user_id", userId);
        request.addParams("end_time", time);
        new RequestLogic.Builder().setTaskId("banned_user-" + userId).setRequest(request).setListener(new KoalaTaskListener<GeneralResponse>() {
            @Override
            protected void onResponse(GeneralResponse result) {
                if (result.respCode == 0) {
                    ToastUtil.show(R.string.ban_success);
                }
            }
        }).build().execute();
    }

    /**
     * Puts userName into the confirmation text, so it should already be resolved. Only the
     * positive button sends the request; the negative button just closes the dialog.
     */
    private void banAsk(final String time) {
        new AlertDialog.Builder(this).setTitle(R.string.make_ban).setMessage(String.format(getString(R.string.ban_user_ask), userName)).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                bannedUserRequest(time);
            }
        }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * On success, stores the username for the ban dialog and private letters, sets the header, and
     * only then loads the first list page. A failed lookup therefore leaves the list empty.
     */
    private void getUserInfo(final String userId) {
        UserInfoRequest request = new UserInfoRequest(userId);
        new RequestLogic.Builder().setTaskId("users info " + userId).setRequest(request).setListener(new KoalaTaskListener<SessionResponse>() {
            @Override
            protected void onResponse(SessionResponse result) {
                if (result.respCode == 0) {
                    userName = result.username;
                    adapter.setHeader(result);
                    getData(null);
                }
            }
        }).build().execute();
    }

    /**
     * Searches by name for the first page of up to 10 results and treats the first match as the
     * wanted user. An empty result shows a toast, and a non-zero respCode does nothing.
     */
    private void requestUser(final String searchText) {
        SearchUserRequest request = new SearchUserRequest();
        request.addParams("value", searchText);
        request.addParams("page", "1");
        request.addParams("per_page", "10");
        new RequestLogic.Builder().setTaskId("search_user").setRequest(request).setListener(new KoalaTaskListener<SearchUserResponse>() {
            @Override
            protected void onResponse(SearchUserResponse result) {
                if (result.respCode == 0) {
                    if (result.users.size() > 0) {
                        // The field must be set before getUserInfo runs, because getData builds
                        // its request from the field, not from the parameter.
                        userId = result.users.get(0).id;
                        getUserInfo(result.users.get(0).id);
                    } else {
                        ToastUtil.show(R.string.not_found_user);
                    }
                }
            }
        }).build().execute();
    }

    /**
     * A null id means a fresh first page: the adapter is cleared first. A non-null id is passed as
     * the "after" cursor to append the next 10 items.
     */
    private void getData(String id) {
        if (id == null) {
            adapter.clear();
        }
        if (type == 0) {
            UserTopicRequest request = new UserTopicRequest(userId);
            request.addParams("after", id);
            request.addParams("size", "10");
            new RequestLogic.Builder().setTaskId("users topics" + userId).setRequest(request).setListener(new KoalaTaskListener<TopicsResponse>() {
                @Override
                protected void onResponse(TopicsResponse result) {
                    if (result.respCode == 0) {
                        adapter.setData(result, false);
                    }
                }
            }).build().execute();
        } else {
            UserRepliesRequest request = new UserRepliesRequest(userId);
            request.addParams("after", id);
            request.addParams("size", "10");
            new RequestLogic.Builder().setTaskId("users replies" + userId).setRequest(request).setListener(new KoalaTaskListener<RepliesResponse>() {
                @Override
                protected void onResponse(RepliesResponse result) {
                    if (result.respCode == 0) {
                        adapter.setData(result, false);
                    }
                }
            }).build().execute();
        }
    }

    /**
     * The clicked view may carry another MyTextView under this tag. That view is greyed while the
     * clicked one turns black, giving tab highlighting. Every view wired to this listener must
     * therefore be a TextView.
     */
    private View.OnClickListener onProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyTextView temp = (MyTextView) v.getTag(R.id.icc_tag_my_profile_directly);
            if (temp != null) {
                temp.setTextColor(getResources().getColor(R.color.gray));
            }
            ((TextView) v).setTextColor(getResources().getColor(R.color.black));
            switch (v.getId()) {
                case R.id.profile_edit_btn:
                    ((MyButton) v).setTextColor(MainApplication.getApp().getResources().getColor(R.color.bg));
                    // Logged in and viewing your own profile opens the editor. Logged in and
                    // viewing someone else opens a private letter. Not logged in shows a toast and
                    // starts login.
                    if (PreferencesStore.getInstance().getSession() != null) {
                        // userId is resolved asynchronously in the search path, so it can still be
                        // null here if the button is tapped before that path sets it.
                        if (userId.equals(PreferencesStore.getInstance().getUserInfo().id)) {
                            Intent intent = new Intent();
                            intent.setClass(MyProfileActivity.this, MyProfileEditActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MyProfileActivity.this, PrivateLetterActivity.class);
                            intent.putExtra("intent_pl_username", userName);
                            // The channel is the user id with a leading "D", built the same way on
                            // every call.
                            intent.putExtra("intent_pl_channel", "D" + userId);
                            startActivity(intent);
                        }
                    } else {
                        ToastUtil.show(R.string.no_login);
                        LoginUtils.LoginActivity();
                    }
                    break;
                // Switching tabs changes type first, so the reload with a null cursor clears the
                // list and fetches the other kind of item.
                case R.id.profile_reply:
                    type = 1;
                    getData(null);
                    break;
                case R.id.profile_post:
                    type = 0;
                    getData(null);
                    break;
            }
        }
    };

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0) {
                isHasMore = true;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Pages only when scrolling has stopped after a downward drag and the final item is
            // visible. For example, with 21 items and last visible index 20, 20 + 1 equals 21, so
            // loading starts.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && isHasMore) {
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                int totalItemCount = mLayoutManager.getItemCount();
                if (lastVisibleItem + 1 == totalItemCount) {
                    // hasMore is flipped to "false" before the delayed fetch. Without that,
                    // another idle event within the next second would queue a second request for
                    // the same cursor.
                    if (adapter.hasMore != null && adapter.hasMore.equals("true")) {
                        adapter.hasMore = "false";
                        // Load status 0 is shown immediately, and status 3 is set once the request
                        // is sent, one second later.
                        adapter.updateLoadStatus(MyProfileAdapter.LOAD_MORE);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                getData(adapter.afterId);
                                adapter.updateLoadStatus(MyProfileAdapter.LOAD_END);
                            }
                        }, 1000);
                    }
                }
            }
        }
    };

    private PopupBannedUser.OnPopClickListener clickListener = new PopupBannedUser.OnPopClickListener() {
        @Override
        public void banTime(float time) {
            // stripTrailingZeros followed by toPlainString gives a compact decimal without an
            // exponent. For example, 2.0f becomes "2", 0.5f becomes "0.5", and 10.0f becomes "10"
            // rather than "1E+1".
            banAsk(new BigDecimal(time).stripTrailingZeros().toPlainString());
        }
    };

    /**
     * Any session event asks the adapter to refresh its header; the event's content is not read.
     */
    private Subscription<SessionEvent> subscription = new Subscription<SessionEvent>() {
        @Override
        public void handleMessage(SessionEvent event) {
            adapter.requestHeaderRefresh();
        }
    };

    /**
     * Removes the first topic card whose id matches the deleted topic. If a SliderCard directly
     * follows it, that card is removed too, and each removal is reported to the RecyclerView at
     * the same index.
     */
    Subscription<TopicDeleteEvent> deleteEventSubscription = new Subscription<TopicDeleteEvent>() {
        @Override
        public void handleMessage(TopicDeleteEvent event) {
            String topicId = event.topic.id;
            for (BaseCard card : adapter.list) {
                if (card instanceof TopicCard) {
                    // The index is taken before the id comparison. After a removal the following
                    // card shifts into this same index, which is why the slider check reuses
                    // removeIndex.
                    int removeIndex = adapter.list.indexOf(card);
                    if(((TopicCard) card).topic.id.equals(topicId)){
                        adapter.list.remove(removeIndex);
                        adapter.notifyItemRemoved(removeIndex);
                        // also drop the divider card that followed the removed topic
                        if (removeIndex < adapter.list.size() && adapter.list.get(removeIndex) instanceof SliderCard) {
                            adapter.list.remove(removeIndex);
                            adapter.notifyItemRemoved(removeIndex);
                        }
                        // Leaving the for-each right after modifying the list is required, because
                        // continuing the iteration over a structurally changed list would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
            }
        }
    };
}
