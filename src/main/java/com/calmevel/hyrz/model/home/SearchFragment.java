/*
 * Hosts two search tabs, topics and users, in a NoScrollViewPager linked to a TabLayout.
 * initTabView runs from onCreateView after both views are found, since it needs the pager and tab
 * bar to exist.
 */
package com.calmevel.hyrz.model.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.views.NoScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment {

    private TabLayout search_tablayout;
    private NoScrollViewPager search_viewPager;

    private List<BaseFragment> fragmentList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_home_search, container, false);

        search_tablayout = (TabLayout) layout.findViewById(R.id.search_tabLayout);
        search_viewPager = (NoScrollViewPager) layout.findViewById(R.id.search_viewPager);

        initTabView();
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The list order sets the tab order: topics first, users second.
     */
    public void initTabView() {
        fragmentList = new ArrayList<>();

        fragmentList.add(new SearchTopicFragment());
        fragmentList.add(new SearchUserFragment());

        // With two pages, an offscreen limit of 2 keeps both search fragments alive when switching
        // tabs.
        search_viewPager.setOffscreenPageLimit(2);
        // The child fragment manager is used because these pages are nested inside this fragment.
        search_viewPager.setAdapter(new SearchViewPagerAdapter(getChildFragmentManager(), fragmentList));

        // Builds the tabs from the pager's adapter and keeps tab selection and page in step.
        search_tablayout.setupWithViewPager(search_viewPager);
    }

}
