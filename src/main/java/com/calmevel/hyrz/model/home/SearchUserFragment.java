/*
 * Lists users from one of two sources: a search typed by the user, or the repliers of the topic
 * whose id came in the activity's intent. The search runs when a SearchEditEvent arrives. The
 * repliers load at once when a topic id is present, and they also load when a search with a topic
 * id finds nobody. Scroll paging asks for the next page from whichever source is showing, judged
 * by whether searchText is empty. A tap either posts an AtChooseEvent and closes the activity, or
 * opens the user's profile, depending on the tag argument.
 */
package com.calmevel.hyrz.model.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.controller.SearchEditEvent;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.model.viewholder.cards.SearchUserCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.SearchUserRequest;
import com.calmevel.hyrz.network.request.TopicRepliersRequest;
import com.calmevel.hyrz.network.response.SearchUserResponse;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyTextView;

public class SearchUserFragment extends BaseFragment {
    private LinearLayoutManager layoutManager;
    private SearchUserAdapter mAdapter;
    private String searchText;
    private MyTextView search_null;
    private RecyclerView search_list;
    /**
     * Holds the "intent_topic_id" extra from the host activity's intent, or null when it is
     * absent. A null value turns off the replier loading and the fallback.
     */
    private String topicId;
    /**
     * Set from the arguments by newInstance. It stays 0 when no arguments were given, and 0 leads
     * to the profile branch in the click listener.
     */
    private int tag;
    public static final String TAG="tag";

    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newstate) {
            if (newstate == RecyclerView.SCROLL_STATE_IDLE) {
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                if (lastVisibleItemPosition + 1 == layoutManager.getItemCount() && mAdapter.hasMore != null && mAdapter.hasMore.equals("true")) {
                    mAdapter.hasMore = "false";
                    mAdapter.updateLoadStatus(SearchUserAdapter.LOAD_MORE);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // An empty searchText means the list holds repliers, either because no
                            // search has run or because the fallback cleared it. So the next page
                            // is asked of the replier request.
                            if (StringUtils.isEmpty(searchText)){
                                getTopicRepliers(topicId, mAdapter.nextPage);
                            }else{
                                requestUser(mAdapter.nextPage);
                            }
                            // LOAD_END is set as soon as the request is sent, not when its
                            // response arrives.
                            mAdapter.updateLoadStatus(SearchUserAdapter.LOAD_END);
                        }
                    }, 1000L);
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_home_search_list,container,false);
        topicId=getActivity().getIntent().getStringExtra("intent_topic_id");

        if (getArguments() != null){
            tag=getArguments().getInt(TAG);
        }
        search_null=(MyTextView)view. findViewById(R.id.tv_search_null);
        search_list=(RecyclerView)view.findViewById(R.id.search_list);
        layoutManager= new LinearLayoutManager(getContext());
        search_list.setLayoutManager(layoutManager);
        mAdapter = new SearchUserAdapter(getContext(),listener);
        search_list.setAdapter(mAdapter);
        search_list.addOnScrollListener(onScrollListener);
        // Repliers are shown first. A later search replaces them because setUser clears the list
        // for page 1.
        if (topicId!=null){
            getTopicRepliers(topicId,1);
        }
        return view;
    }

    /**
     * Stores the tag under TAG so that onCreateView can read it back into the tag field.
     */
    public static SearchUserFragment newInstance(int tag){
        Bundle bundle=new Bundle();
        bundle.putInt(TAG,tag);
        SearchUserFragment searchUserFragment=new SearchUserFragment();
        searchUserFragment.setArguments(bundle);
        return searchUserFragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        EventBus.getDefault().register(searchEditEventSubscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(searchEditEventSubscription);
    }

    /**
     * Maps tag values to choices. Tag 3 posts an AtChooseEvent with 0, tag 1 posts it with 1 and
     * tag 2 posts it with 2, and each of these then finishes the activity. Any other tag starts
     * MyProfileActivity with the user's id and username as extras.
     */
    View.OnClickListener listener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The card was attached by SearchUserAdapter when the row was bound.
            SearchUserCard card=(SearchUserCard)v.getTag(R.id.icc_rv_click_id);
            if (tag==3){
                EventBus.getDefault().post(new AtChooseEvent(card.user,0));
                getActivity().finish();
            }else if (tag==1){
                EventBus.getDefault().post(new AtChooseEvent(card.user,1));
                getActivity().finish();
            }else if (tag==2){
                EventBus.getDefault().post(new AtChooseEvent(card.user,2));
                getActivity().finish();
            }else{
                Intent intent=new Intent();
                intent.setClass(getContext(), MyProfileActivity.class);
                intent.putExtra("intent_user_id",card.user.id);
                intent.putExtra("intent_userName",card.user.username);
                getContext().startActivity(intent);
            }
        }
    };

    /**
     * Every new search text restarts from page 1 of the user search.
     */
    Subscription<SearchEditEvent> searchEditEventSubscription = new Subscription<SearchEditEvent>() {
        @Override
        public void handleMessage(SearchEditEvent event) {
            searchText = event.text;
            requestUser(1);
        }
    };

    /**
     * Asks for 10 users per page under task id "search_user". A nonzero respCode leaves the list
     * and the empty view as they were.
     */
    private void requestUser(final int page){
        SearchUserRequest request = new SearchUserRequest();
        request.addParams("value",searchText);
        request.addParams("page",String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("search_user")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SearchUserResponse>() {
                    @Override
                    protected void onResponse(SearchUserResponse result) {
                        if (result.respCode==0){
                            if (result.users.size()>0){
                                search_list.setVisibility(View.VISIBLE);
                                search_null.setVisibility(View.GONE);
                                mAdapter.setUser(result,searchText);
                            }else{
                                // When a topic id is present, an empty search result falls back to
                                // that topic's repliers rather than showing the empty-result view.
                                if (topicId!=null){
                                    // The list is cleared here so the fallback replaces the
                                    // results of the earlier search, and the search text is
                                    // dropped so paging continues the repliers shown.
                                    mAdapter.list.clear();
                                    searchText = null;
                                    getTopicRepliers(topicId,1);
                                }else{
                                    search_list.setVisibility(View.GONE);
                                    search_null.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    }
                }).build().execute();
    }

    /**
     * Asks for 30 repliers per page under a task id built from the topic id. The response uses the
     * same type as user search. An empty or failed response changes nothing, so the empty-result
     * view is never shown from here.
     */
    private void getTopicRepliers(String topicId, final int page){
        TopicRepliersRequest request = new TopicRepliersRequest(topicId);
        request.addParams("page", String.valueOf(page));
        request.addParams("per_page", "30");
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("repliers-"+ topicId)
                .setListener(new KoalaTaskListener<SearchUserResponse>() {
                    @Override
                    protected void onResponse(SearchUserResponse result) {
                        if (result.respCode == 0){
                            if (result.users.size()>0){
                                search_list.setVisibility(View.VISIBLE);
                                search_null.setVisibility(View.GONE);
                                // Null search text is passed because these rows do not come from a
                                // search.
                                mAdapter.setUser(result,null);
                            }
                        }
                    }
                }).build().execute();
    }
}
