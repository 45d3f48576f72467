package com.calmevel.hyrz.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.calmevel.hyrz.utils.PreferencesStore;

/**
 * The app-wide TextView. It applies the app's typeface through PreferencesStore, bold when the
 * XML textStyle is bold.
 */
public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context) {
        super(context);
        init();
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        PreferencesStore.getInstance().setTrueType(this, getTypeface() != null && getTypeface().isBold());
    }
}
