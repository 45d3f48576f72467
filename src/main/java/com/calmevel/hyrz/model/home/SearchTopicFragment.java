/*
 * Shows topic search results in a list that refills whenever a SearchEditEvent arrives and grows
 * by pages as the user scrolls to the end. The subscription stores the search text and sends a
 * page-1 request. The scroll listener reads hasMore and nextPage from the adapter to send later
 * pages with the same text. Each response either goes to the adapter or swaps the list for the
 * empty-result view.
 */
package com.calmevel.hyrz.model.home;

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
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.SearchTopicRequest;
import com.calmevel.hyrz.network.response.SearchTopicResponse;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyTextView;

public class SearchTopicFragment extends BaseFragment {
    private LinearLayoutManager layoutManager;
    private SearchTopicAdapter mAdapter;
    private String searchText;
    private MyTextView search_null;
    private RecyclerView search_list;
    /**
     * Loads the next page only when all three hold: the list has stopped, the final item is on
     * screen, and the adapter reports hasMore as the string "true".
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newstate) {
            // Paging is only checked once scrolling stops, not on every scroll step.
            if (newstate == RecyclerView.SCROLL_STATE_IDLE) {
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // The sum equals the item count only when the last row is visible. For example,
                // with 11 rows the last position is 10, and 10 + 1 == 11.
                if (lastVisibleItemPosition + 1 == layoutManager.getItemCount() && mAdapter.hasMore != null && mAdapter.hasMore.equals("true")) {
                    // Setting hasMore to "false" here means idle events during the wait and the
                    // request skip this branch. Paging starts again only when hasMore is changed
                    // back to "true".
                    mAdapter.hasMore = "false";
                    // LOAD_MORE starts the footer animation.
                    mAdapter.updateLoadStatus(SearchTopicAdapter.LOAD_MORE);
                    // The Handler is created on the thread that delivers scroll callbacks, so the
                    // request runs on that thread after one second.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            requestTopic(mAdapter.nextPage);
                            // LOAD_END stops the footer animation as soon as the request is sent,
                            // not when the response arrives.
                            mAdapter.updateLoadStatus(SearchTopicAdapter.LOAD_END);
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
        search_null=(MyTextView)view. findViewById(R.id.tv_search_null);
        search_list=(RecyclerView)view.findViewById(R.id.search_list);
        layoutManager= new LinearLayoutManager(getContext());
        search_list.setLayoutManager(layoutManager);
        mAdapter = new SearchTopicAdapter(getContext());
        search_list.setAdapter(mAdapter);
        search_list.addOnScrollListener(onScrollListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Registering here and unregistering in onDestroyView ties event delivery to the life of
        // the view. Events therefore never reach a view that has been torn down.
        EventBus.getDefault().register(searchEditEventSubscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(searchEditEventSubscription);
    }

    /**
     * Each search replaces the stored text and starts again from page 1. Later paging requests
     * reuse this text.
     */
    Subscription<SearchEditEvent> searchEditEventSubscription = new Subscription<SearchEditEvent>() {
        @Override
        public void handleMessage(SearchEditEvent event) {
            searchText =event.text;
            requestTopic(1);
        }
    };

    /**
     * Sends the stored text, the page number and a fixed page size of 10 under task id
     * "search_topic". A response with a nonzero respCode leaves the screen unchanged.
     */
    private void requestTopic(final int page){
        SearchTopicRequest request = new SearchTopicRequest();
        request.addParams("value",searchText);
        request.addParams("page",String.valueOf(page));
        request.addParams("per_page", "10");
        new RequestLogic.Builder()
                .setTaskId("search_topic")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SearchTopicResponse>() {
                    @Override
                    protected void onResponse(SearchTopicResponse result) {
                        if (result.respCode==0){
                            if (result.topics.size()>0){
                                search_list.setVisibility(View.VISIBLE);
                                search_null.setVisibility(View.GONE);
                                mAdapter.setTopics(result,searchText);
                            }else{
                                search_list.setVisibility(View.GONE);
                                search_null.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                }).build().execute();
    }
}
