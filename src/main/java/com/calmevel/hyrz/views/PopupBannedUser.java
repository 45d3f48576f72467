/*
 * Bottom dialog offering four ban lengths. A tap on one computes a ban end time in seconds, either
 * the creation time plus the chosen span or Float.MAX_VALUE for forever, passes it to the listener
 * and dismisses the dialog. show sizes the window to the full screen width and places it at the
 * bottom.
 */
package com.calmevel.hyrz.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

/**
 * 封禁用户弹窗
 */

public class PopupBannedUser {
    private Dialog dialog;
    private OnPopClickListener listener;
    private View one_hour, one_day, seven_day, forever;
    /**
     * Seconds since the epoch, fixed when the popup is built; every duration is measured from this
     * moment, not from the tap.
     */
    private float current = System.currentTimeMillis()/1000;
    public PopupBannedUser(Activity activity, OnPopClickListener l){
        this.listener = l;
        View view = activity.getLayoutInflater().inflate(R.layout.popupwindow_banned_user,null);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    switch (v.getId()) {
                        case R.id.banned_one_hour:
                            // Adds 3600 s for an hour, 86400 for a day and 604800 for seven days;
                            // with current at 1000, the one-day choice reports 87400.
                            listener.banTime(current + 60 * 60);
                            break;
                        case R.id.banned_one_day:
                            listener.banTime(current + 60 * 60 * 24);
                            break;
                        case R.id.banned_seven_day:
                            listener.banTime(current + 60 * 60 * 24 * 7);
                            break;
                        case R.id.banned_forever:
                            listener.banTime(Float.MAX_VALUE);
                            break;
                    }
                }
                // Dismisses after any tap, even when no listener is set.
                dismiss();
            }
        };
        one_hour = view.findViewById(R.id.banned_one_hour);
        one_hour.setOnClickListener(onClickListener);
        one_day = view.findViewById(R.id.banned_one_day);
        one_day.setOnClickListener(onClickListener);
        seven_day = view.findViewById(R.id.banned_seven_day);
        seven_day.setOnClickListener(onClickListener);
        forever = view.findViewById(R.id.banned_forever);
        forever.setOnClickListener(onClickListener);
    }

    public void show() {
        Window mWindow = dialog.getWindow();
        // lp is edited and then written back with setAttributes so that the full-width setting
        // takes effect.
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = DisplayMetricsTools.getWidthPixels();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.PopWindowReply);
        mWindow.setAttributes(lp);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface OnPopClickListener {
        void banTime(float time);
    }
}
