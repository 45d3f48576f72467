/*
 * A Button whose three constructors each pass it to PreferencesStore.setTrueType along with
 * whether its current typeface is bold.
 */
package com.calmevel.hyrz.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.calmevel.hyrz.utils.PreferencesStore;

/**
 * The app-wide Button, with the same typeface handling as MyTextView.
 */
public class MyButton extends AppCompatButton {

    public MyButton(Context context) {
        super(context);
        init();
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after super, so getTypeface already includes the XML textStyle; a null typeface counts
     * as not bold.
     */
    private void init() {
        PreferencesStore.getInstance().setTrueType(this, getTypeface() != null && getTypeface().isBold());
    }
}
