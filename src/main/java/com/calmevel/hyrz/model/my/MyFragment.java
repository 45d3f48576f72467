/*
 * Builds the account tab as one vertical list whose rows are rebuilt from the stored session and
 * two flags, isInvitation and hasMoreInvitation. When the view is created, and each time the tab
 * is shown again, it refreshes the stored user info and asks the server whether invitation codes
 * are enabled. That reply drives the rebuild, either directly or after a second request that sets
 * hasMoreInvitation. MyAdapter.build reads isInvitation and the session, and onBindViewHolder
 * reads hasMoreInvitation, so both flags must be set before build and notifyDataSetChanged run.
 * Row clicks go through one shared listener that finds the tapped item from the view tag and
 * matches it by title.
 */
package com.calmevel.hyrz.model.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.GetMyInvitationRequest;
import com.calmevel.hyrz.network.request.GetUserInfoRequest;
import com.calmevel.hyrz.network.request.InvitationRequest;
import com.calmevel.hyrz.network.request.PostMyInvitationRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.GetMyInvitationResponse;
import com.calmevel.hyrz.network.response.InvitationResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.persistence.TopicDatabase;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyToolbar;

import java.util.ArrayList;
import java.util.List;

public class MyFragment extends BaseFragment {

    private MyAdapter adapter;
    /**
     * Set only from the invitation check reply. It stays false until that reply arrives, and any
     * failure code sets it back to false.
     */
    public boolean isInvitation = false;
    /**
     * Controls the indicator on the invitation row. It is true when the first page reply reports a
     * remaining value other than the string "0".
     */
    public boolean hasMoreInvitation = false;

    /**
     * One listener serves every row. It gets the clicked MyBaseItem from the view tag, so
     * onBindViewHolder must have set the tag before any click.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyBaseItem item = (MyBaseItem) v.getTag();
            if (item instanceof MyHeader) {
                // An empty stored user id counts as logged out, so the header opens login instead
                // of the profile.
                if (StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginHomeActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MyProfileActivity.class);
                    startActivity(intent);
                }
            } else if (item instanceof MyItem) {
                // Rows are told apart by comparing their titles with the same string resources
                // that build used. If two rows had equal titles, both would take the first
                // matching branch.
                if (((MyItem) item).title.equals(getString(R.string.topic))) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MyTopicAndReplyActivity.class);
                    // Topics and replies share one activity. The extra 0 selects topics and 1
                    // (below) selects replies.
                    intent.putExtra("intent_my_type", 0);
                    startActivity(intent);
                } else if (((MyItem) item).title.equals(getString(R.string.reply))) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MyTopicAndReplyActivity.class);
                    intent.putExtra("intent_my_type", 1);
                    startActivity(intent);
                } else if (((MyItem) item).title.equals(getString(R.string.starred))) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), FavTopicActivity.class);
                    startActivity(intent);
                } else if (((MyItem) item).title.equals(getString(R.string.setting))) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SettingActivity.class);
                    startActivity(intent);
                } else if (((MyItem) item).title.equals(getString(R.string.drafts))) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), DraftsActivity.class);
                    startActivity(intent);
                } else if (((MyItem) item).title.equals(getString(R.string.invitation))) {
                    // The invitation row sends a request first and opens the invitation screen
                    // only from its response.
                    postMyInvitation();
                } else {
                    // Any title not matched above only shows itself as a toast.
                    ToastUtil.show(((MyItem) item).title);
                }
            }
        }
    };
    /**
     * Rebuilds the rows on a session change, because login state decides which rows exist. It is
     * skipped while the fragment is detached or before onCreateView has made the adapter.
     */
    private Subscription<SessionEvent> subscription = new Subscription<SessionEvent>() {
        @Override
        public void handleMessage(SessionEvent obj) {
            if (getActivity() != null && adapter != null) {
                adapter.build();
                adapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Rebinds without rebuilding, so the drafts row reads TopicDatabase.isHasMore again for its
     * indicator.
     */
    private Subscription<DraftDeleteEvent> draftDeleteEventSubscription = new Subscription<DraftDeleteEvent>() {
        @Override
        public void handleMessage(DraftDeleteEvent obj) {
            adapter.notifyDataSetChanged();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my, container, false);
        // The list starts empty. Rows appear only once build runs, from a network reply or a
        // session event.
        adapter = new MyAdapter();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_my_rv);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        MyToolbar toolbar = (MyToolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.my));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered after onCreateView has created the adapter that both handlers use.
        EventBus.getDefault().register(subscription);
        EventBus.getDefault().register(draftDeleteEventSubscription);
        // The user info reply only stores data and never rebuilds, so a changed name or avatar
        // shows at the next rebind, such as the one from checkInvitation.
        getUserInfo();
        checkInvitation();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(subscription);
        EventBus.getDefault().unregister(draftDeleteEventSubscription);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not call onViewCreated again, so the refresh is repeated
        // here each time the tab becomes visible.
        if (!hidden) {
            getUserInfo();
            checkInvitation();
        }
    }


    private void getUserInfo() {
        // Without a session, no user info is requested.
        if (PreferencesStore.getInstance().getSession() != null) {
            GetUserInfoRequest getUserInfoRequest = new GetUserInfoRequest();
            new RequestLogic.Builder()
                    .setTaskId("GetUserInfo")
                    .setRequest(getUserInfoRequest)
                    .setListener(new KoalaTaskListener<SessionResponse>() {
                        @Override
                        protected void onResponse(SessionResponse result) {
                            // respCode 0 means success. On any other code the stored user info
                            // stays as it was.
                            if (result.respCode == 0) {
                                PreferencesStore.getInstance().saveUserInfo(result);
                            }
                        }
                    }).build().execute();
        }
    }

    private void checkInvitation() {
        InvitationRequest invitationRequest = new InvitationRequest();
        new RequestLogic.Builder()
                .setRequest(invitationRequest).setTaskId("invitation").setListener(
                new KoalaTaskListener<InvitationResponse>() {
                    @Override
                    protected void onResponse(InvitationResponse result) {
                        // On success the app URL is stored and the flag is copied from the reply.
                        // Any other code turns the invitation row off.
                        if (result.respCode == 0) {
                            PreferencesStore.getInstance().saveMyAppUrl(result.myapp_url);
                            isInvitation = result.enable_invitation_code;
                        } else {
                            isInvitation = false;
                        }
                        // When invitations are enabled, the rebuild waits for getMyInvitation so
                        // that the row's indicator is already known. Otherwise the rows are
                        // rebuilt now, unless the fragment has left its activity meanwhile.
                        if (getActivity() == null) return;
                        if (isInvitation) {
                            getMyInvitation();
                        } else {
                            adapter.build();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
        ).build().execute();
    }

    private void getMyInvitation() {
        GetMyInvitationRequest getMyInvitationRequest = new GetMyInvitationRequest();
        // Asks only for page 1 with 10 per page. Only meta.remaining from the reply is used, not
        // the codes themselves.
        getMyInvitationRequest.addParams("category", "all");
        getMyInvitationRequest.addParams("page", String.valueOf(1));
        getMyInvitationRequest.addParams("per_page", String.valueOf(10));
        new RequestLogic.Builder().setRequest(getMyInvitationRequest).setTaskId("getMyInvitation")
                .setListener(
                        new KoalaTaskListener<GetMyInvitationResponse>() {
                            @Override
                            protected void onResponse(GetMyInvitationResponse result) {
                                if (result.respCode == 0) {
                                    // Any remaining value other than "0" counts as more, so "3"
                                    // sets the flag true.
                                    if (!result.meta.remaining.equals("0")) {
                                        hasMoreInvitation = true;
                                    } else {
                                        hasMoreInvitation = false;
                                    }
                                } else {
                                    hasMoreInvitation = false;
                                }
                                // Rebuilt after the flag is set, so the invitation row binds with
                                // the current indicator, unless the fragment has left its activity.
                                if (getActivity() == null) return;
                                adapter.build();
                                adapter.notifyDataSetChanged();
                            }
                        }
                ).build().execute();
    }

    private void postMyInvitation() {
        PostMyInvitationRequest postMyInvitationRequest = new PostMyInvitationRequest();
        new RequestLogic.Builder()
                .setTaskId("postMyInvitation")
                .setRequest(postMyInvitationRequest)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        // Opens the invitation screen on any reply, without checking respCode, if
                        // the fragment is still in its activity.
                        if (getActivity() == null) return;
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), MyInvitationActivity.class);
                        startActivity(intent);
                    }
                }).build().execute();
    }

    /**
     * Keeps a flat list of MyBaseItem rows. Each row's type field is returned as the view type,
     * which onCreateViewHolder maps 0 to header, 1 to item and 2 to spacer.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<MyBaseItem> list;

        public MyAdapter() {
            list = new ArrayList<>();
        }

        /**
         * Recreates all rows from scratch. Logged out gives 4 rows: spacer, header, spacer,
         * settings. Logged in gives 10 rows with the topic, reply, starred and drafts groups, and
         * 12 when isInvitation adds a spacer and the invitation row.
         */
        public void build() {
            list.clear();
            // Spacer heights are given in dp and converted to pixels: 10 dp at the top and 25 dp
            // between groups.
            list.add(new MySlider(DisplayMetricsTools.dp2px(10)));
            list.add(new MyHeader());
            //只有登录时才展示这些
            if (PreferencesStore.getInstance().getSession() != null) {
                list.add(new MySlider(DisplayMetricsTools.dp2px(25)));
                list.add(new MyItem(R.mipmap.ic_my_topic, getString(R.string.topic)));
                list.add(new MyItem(R.mipmap.ic_my_reply, getString(R.string.reply)));
                list.add(new MyItem(R.mipmap.ic_my_starred, getString(R.string.starred)));
                list.add(new MySlider(DisplayMetricsTools.dp2px(25)));
                list.add(new MyItem(R.mipmap.ic_my_draft, getString(R.string.drafts)));

                if (isInvitation) {
                    list.add(new MySlider(DisplayMetricsTools.dp2px(25)));
                    list.add(new MyItem(R.mipmap.ic_my_invitation_code, getString(R.string.invitation)));
                }
            }
            list.add(new MySlider(DisplayMetricsTools.dp2px(25)));
            list.add(new MyItem(R.mipmap.ic_my_setting, getString(R.string.setting)));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An unknown view type leaves holder null, and no listener is attached to it.
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case MyBaseItem.TYPE_HEADER:
                    holder = new MyHeaderViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.my_header, parent, false));
                    break;
                case MyBaseItem.TYPE_ITEM:
                    holder = new MyItemViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.my_item, parent, false));
                    break;
                case MyBaseItem.TYPE_SLIDER:
                    // Spacers are bare Views; onBindViewHolder gives them their size and colour
                    // through layout params.
                    holder = new MySliderViewHolder(new View(MainApplication.getApp()));
                    break;
                default:
                    break;
            }
            if (holder != null) {
                // Every row gets the shared listener, spacers included. Items that are neither
                // MyHeader nor MyItem fall through the listener without any action.
                holder.itemView.setOnClickListener(onClickListener);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof MyHeaderViewHolder) {
                // Header content depends on whether a session exists, not on the stored user id.
                if (PreferencesStore.getInstance().getSession() == null) {
                    ((MyHeaderViewHolder) holder).avatar.setImageURI("");
                    ((MyHeaderViewHolder) holder).name.setText(getString(R.string.login));
                    ((MyHeaderViewHolder) holder).op.setText(getString(R.string.login_op));
                    ((MyHeaderViewHolder) holder).avatar.setImageURI("");
                } else {
                    // Uses the stored user info, which getUserInfo refreshes.
                    SessionResponse session = PreferencesStore.getInstance().getUserInfo();
                    ((MyHeaderViewHolder) holder).avatar.setImageURI(session.avatar.url);
                    ((MyHeaderViewHolder) holder).name.setText(session.username);
                    ((MyHeaderViewHolder) holder).op.setText(getString(R.string.login_view_profile));
                }
            } else if (holder instanceof MyItemViewHolder) {
                // The cast relies on getItemViewType having returned 1 for this position, which
                // only MyItem rows do.
                MyItem item = (MyItem) list.get(position);
                ((MyItemViewHolder) holder).icon.setImageDrawable(getResources().getDrawable(item.resId));
                ((MyItemViewHolder) holder).title.setText(item.title);
                // Only the drafts and invitation rows can show the indicator. Every other branch
                // hides it, because recycled holders may still show it from an earlier row.
                if (item.title.equals(getString(R.string.drafts))) {
                    boolean hasMore = TopicDatabase.isHasMore();
                    if (hasMore) {
                        ((MyItemViewHolder) holder).hasMore.setVisibility(View.VISIBLE);
                    } else {
                        ((MyItemViewHolder) holder).hasMore.setVisibility(View.GONE);
                    }
                } else if (item.title.equals(getString(R.string.invitation))) {
                    if (hasMoreInvitation) {
                        ((MyItemViewHolder) holder).hasMore.setVisibility(View.VISIBLE);
                    } else {
                        ((MyItemViewHolder) holder).hasMore.setVisibility(View.GONE);
                    }
                } else {
                    ((MyItemViewHolder) holder).hasMore.setVisibility(View.GONE);
                }
            } else if (holder instanceof MySliderViewHolder) {
                MySlider slider = (MySlider) list.get(position);
                // Height comes from the item and the width fills the list.
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, slider.height);
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.activity_bg));
                holder.itemView.setLayoutParams(layoutParams);
            }
            // Tags every row with its item so the shared click listener can identify it.
            holder.itemView.setTag(list.get(position));
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getItemViewType(int position) {
            return list.get(position).type;
        }

        /**
         * Reports whether the stored user info lists the given login method. For example, "wechat"
         * is found when an entry in login_methods equals that string. The scan stops at the first
         * match.
         */
        private boolean support(String tag) {
            boolean support = false;
            SessionResponse session = PreferencesStore.getInstance().getUserInfo();
            for (int i = 0; i < session.login_methods.size(); i++) {
                if (session.login_methods.get(i).equals(tag)) {
                    support = true;
                    break;
                }
            }
            return support;
        }
    }
}
