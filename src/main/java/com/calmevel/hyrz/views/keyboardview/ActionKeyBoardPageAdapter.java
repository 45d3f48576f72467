/*
 * Backs a ViewPager with a fixed list of GridViews, one page per grid. The pager asks for the
 * count, adds the grid at a position to its container when it builds that page, and removes it
 * again when it drops the page.
 */
package com.calmevel.hyrz.views.keyboardview;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

/**
 * One page per GridView of action keys.
 */
public class ActionKeyBoardPageAdapter extends PagerAdapter {

    private List<GridView> gvs;

    public ActionKeyBoardPageAdapter(List<GridView> gvs) {
        this.gvs = gvs;
    }

    @Override
    public int getCount() {
        return gvs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The grid itself is returned as the page key, so isViewFromObject can match it by
        // identity.
        container.addView(gvs.get(position));
        return gvs.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
