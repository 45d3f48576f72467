package com.calmevel.hyrz.views;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.calmevel.hyrz.R;

/**
 * Modal spinner shown while a request or upload runs. Touches outside do not close it; dismiss is
 * Dialog's own, so it may be called from any thread.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.DialogStyle);
        setContentView(new ProgressBar(context));
        setCanceledOnTouchOutside(false);
    }
}
