/*
 * Serves a ViewPager from a fragment list that the caller builds; the adapter keeps that list
 * reference and answers page count and pages straight from it. As a FragmentStatePagerAdapter it
 * may drop off-screen pages and restore their saved state later.
 */
package com.calmevel.hyrz.model.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calmevel.hyrz.controller.BaseFragment;

import java.util.List;

/**
 * Pages of the search screen: topics at 0, users at 1. The titles name the TabLayout's tabs.
 */
public class SearchViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<BaseFragment> fragments;

    public SearchViewPagerAdapter(FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than 0 gets the users title, so a third page at index 2 would also be
        // labelled as users.
        return position == 0 ? "话题" : "用户";
    }
}
