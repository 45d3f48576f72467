/*
 * Toolbar that adds an inflated my_toolbar layout and shows titles in its MyTextView instead of
 * the built-in title. Both title setters skip empty text, and navigation icons are tinted black
 * before they are set.
 */
package com.calmevel.hyrz.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.utils.StringUtils;

public class MyToolbar extends Toolbar {

    private Context context;
    private MyTextView title;

    public MyToolbar(Context context) {
        this(context, null);
    }

    public MyToolbar(Context context, @Nullable AttributeSet attrs) {
        // Passes R.attr.toolbarStyle as the default style attribute, so the theme's toolbar style
        // applies when no style is given.
        this(context, attrs, R.attr.toolbarStyle);
    }

    public MyToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context c) {
        context = c;
        // Inflated with no parent, so the root's XML layout params are ignored and addView gives
        // it Toolbar's default params.
        FrameLayout view = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.my_toolbar, null, false);
        title = (MyTextView) view.findViewById(R.id.toolbar_title);
        addView(view);
    }

    /**
     * 设置标题
     *
     * @param t
     */
    public void setTitle(String t) {
        // This overload takes String; a CharSequence argument not typed as String goes to
        // Toolbar.setTitle(CharSequence) instead. Text that StringUtils.isEmpty rejects leaves the
        // current title unchanged.
        if (!StringUtils.isEmpty(t)) {
            title.setText(t);
        }
    }


    @Override
    public void setTitle(int resId) {
        String res = context.getResources().getString(resId);
        if (!StringUtils.isEmpty(res)) {
            title.setText(res);
        }
    }

    @Override
    public void setNavigationIcon(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        // SRC_ATOP keeps the drawable's alpha shape and fills it black.
        drawable.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        super.setNavigationIcon(drawable);
    }



}
