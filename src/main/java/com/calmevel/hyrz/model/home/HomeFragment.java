/*
 * Hosts a three-page ViewPager of recommended, newest and latest-replied topic lists under tab
 * labels, with a slider bar that follows the swipe, and swaps the content area for a search
 * fragment when a SearchShowEvent arrives. onCreateView builds the pager and wires the tabs and the page listener.
 * onViewCreated then sizes the slider and registers the search subscription, so the event handler
 * can rely on the layout views already being looked up. Scrolling moves the slider by changing its
 * left margin, and selecting a page recolours the tab labels. inSearch and closeSearch pass
 * straight through to the toolbar.
 */
package com.calmevel.hyrz.model.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.controller.SearchShowEvent;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;
import com.calmevel.hyrz.views.MyTextView;
import com.calmevel.hyrz.views.SearchToolbar;

public class HomeFragment extends BaseFragment {
    private ViewPager viewPager;
    /**
     * Each slider step is a third of the screen width in pixels. It is computed once when the class
     * loads, and the scroll math below moves the slider by one sliderW per page.
     */
    private static final int sliderW = DisplayMetricsTools.getWidthPixels() / 3;
    private View slider;
    private MyTextView recommend, reply, newest;
    private SearchToolbar toolbar;
    private RelativeLayout content_layout;
    private FrameLayout search_layout;
    /**
     * Base left offset of the slider. It stays 0, so page positions are plain multiples of
     * sliderW.
     */
    private int margin = 0;
    /**
     * A tab click jumps the pager to the page for that label: recommend is page 0, new is page 1
     * and reply is page 2.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab_slider_new:
                    viewPager.setCurrentItem(1);
                    break;
                case R.id.tab_slider_reply:
                    viewPager.setCurrentItem(2);
                    break;
                case R.id.tab_slider_recommend:
                    viewPager.setCurrentItem(0);
                    break;
            }
        }
    };
    /**
     * Created once with the fragment and reused across every show and hide of the search panel.
     */
    private SearchFragment searchFragment = new SearchFragment();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        slider = v.findViewById(R.id.tab_slider_view);
        viewPager = (ViewPager) v.findViewById(R.id.tab_slider_view_page);
        // With a limit of two, all three list pages stay attached while swiping between them.
        viewPager.setOffscreenPageLimit(2);
        toolbar = (SearchToolbar) v.findViewById(R.id.toolbar);
        search_layout = (FrameLayout) v.findViewById(R.id.search_layout);
        content_layout = (RelativeLayout) v.findViewById(R.id.content_layout);
        viewPager.setAdapter(new HomePageAdapter(getChildFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The offset is the number of whole pages passed plus the fraction of the current
                // swipe, both scaled by sliderW. For example, on a 1080px screen sliderW is 360,
                // so position 0 with offset 0.5 gives 180px and settling on page 1 gives 360px.
                int pos = (int) (sliderW * positionOffset) + sliderW * position;
                // The cast needs the slider's parent to be a RelativeLayout, or it throws
                // ClassCastException.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slider.getLayoutParams();
                lp.leftMargin = margin + pos;
                slider.setLayoutParams(lp);
            }

            @Override
            public void onPageSelected(int position) {
                // Puts the selected tab's label in the focus colour and greys the others.
                // recommend and newest are only assigned later in onCreateView, so this relies on
                // no page change being dispatched before then.
                switch (position) {
                    case 0:
                        recommend.setTextColor(getResources().getColor(R.color.focus));
                        newest.setTextColor(getResources().getColor(R.color.gray));
                        reply.setTextColor(getResources().getColor(R.color.gray));
                        break;
                    case 1:
                        recommend.setTextColor(getResources().getColor(R.color.gray));
                        newest.setTextColor(getResources().getColor(R.color.focus));
                        reply.setTextColor(getResources().getColor(R.color.gray));
                        break;
                    case 2:
                        recommend.setTextColor(getResources().getColor(R.color.gray));
                        newest.setTextColor(getResources().getColor(R.color.gray));
                        reply.setTextColor(getResources().getColor(R.color.focus));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        recommend = (MyTextView) v.findViewById(R.id.tab_slider_recommend);
        recommend.setOnClickListener(onClickListener);
        newest = (MyTextView) v.findViewById(R.id.tab_slider_new);
        newest.setOnClickListener(onClickListener);
        reply = (MyTextView) v.findViewById(R.id.tab_slider_reply);
        reply.setOnClickListener(onClickListener);
        // The first label is coloured by hand because page 0 is shown initially without a
        // page-selected callback.
        recommend.setTextColor(getResources().getColor(R.color.focus));
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Runs after onCreateView, so slider is already set. Width and starting margin are fixed
        // here, before any scroll callback adjusts leftMargin.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slider.getLayoutParams();
        lp.width = sliderW;
        lp.leftMargin = margin;
        slider.setLayoutParams(lp);
        // From here on, SearchShowEvents posted to the default bus reach
        // searchShowEventSubscription.
        EventBus.getDefault().register(searchShowEventSubscription);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(searchShowEventSubscription);
    }

    /**
     * Holds pre-built page fragments, and getItem hands back these same instances instead of
     * creating new ones.
     */
    class HomePageAdapter extends FragmentStatePagerAdapter {
        RecommendFragment recommendFragment;
        NewFragment newFragment;
        ReplyFragment replyFragment;

        public HomePageAdapter(FragmentManager fm) {
            super(fm);
            recommendFragment = (RecommendFragment) Fragment.instantiate(getContext(), RecommendFragment.class.getName());
            newFragment = (NewFragment) Fragment.instantiate(getContext(), NewFragment.class.getName());
            replyFragment = (ReplyFragment) Fragment.instantiate(getContext(), ReplyFragment.class.getName());
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = recommendFragment;
                    break;
                case 1:
                    fragment = newFragment;
                    break;
                case 2:
                    fragment = replyFragment;
                    break;
            }
            return fragment;
        }
    }

    /**
     * Both delegate to the toolbar, so they only work once onCreateView has assigned it.
     */
    public boolean inSearch() {
        return toolbar.inSearch();
    }

    public void closeSearch() {
        toolbar.closeSearch();
    }

    /**
     * Showing makes the search container visible, inserts searchFragment and hides the pager
     * content; hiding reverses each step. INVISIBLE, not GONE, keeps the layout space of both
     * containers reserved.
     */
    public Subscription<SearchShowEvent> searchShowEventSubscription = new Subscription<SearchShowEvent>() {
        @Override
        public void handleMessage(SearchShowEvent event) {
            if (event.isShow) {
                search_layout.setVisibility(View.VISIBLE);
                addSearchFragment();
                content_layout.setVisibility(View.INVISIBLE);
            } else {
                search_layout.setVisibility(View.INVISIBLE);
                removeSearchFragment();
                content_layout.setVisibility(View.VISIBLE);
            }
        }
    };

    private void addSearchFragment() {
        // replace clears any fragment already in search_layout, so repeated show events still
        // leave a single search fragment. Committing with state loss lets the transaction run even
        // after the activity's state has been saved.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.search_layout, searchFragment).commitAllowingStateLoss();
    }

    private void removeSearchFragment() {
        // Detaches the shared searchFragment instance, and the next show event adds the same
        // instance again.
        getActivity().getSupportFragmentManager().beginTransaction().remove(searchFragment).commitAllowingStateLoss();
    }
}
