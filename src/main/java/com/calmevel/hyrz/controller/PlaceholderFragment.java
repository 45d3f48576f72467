package com.calmevel.hyrz.controller;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Loading cover shown over content until it has rendered: a white page with a centred spinner.
 */
public class PlaceholderFragment extends Fragment {

    /**
     * kind selects the cover; only 0, the plain loading cover, exists.
     */
    public static PlaceholderFragment getFragment(int kind) {
        return new PlaceholderFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setBackgroundColor(Color.WHITE);
        root.addView(new ProgressBar(inflater.getContext()), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
