/*
 * Bottom dialog with reply, copy, report and delete actions for one Replies item. show binds the
 * item as a tag on each action view and decides whether delete is visible; a tap reads the tag
 * back, calls the matching listener method and then dismisses. show must be called before any tap,
 * since until then the tags are null and the listener receives null.
 */
package com.calmevel.hyrz.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.network.response.model.Replies;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

/**
 * 点击 reply 的 pop
 * 包括复制，回复，举报，删除
 */

public class PopupReply {
    private Dialog dialog;
    private OnPopReplyClickListener listener;
    private View reply, copy, report, delete;

    public PopupReply(Activity activity, OnPopReplyClickListener l) {
        this.listener = l;
        View view = activity.getLayoutInflater().inflate(R.layout.popupwindow_reply, null);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(view);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item comes from the view's tag set in show, so each show call rebinds all
                // four actions to the newest item.
                Replies item = (Replies) v.getTag(R.id.icc_rv_click_id);
                if (listener != null) {
                    switch (v.getId()) {
                        case R.id.popupwindow_reply:
                            listener.onReplyClick(item);
                            break;
                        case R.id.popupwindow_copy:
                            listener.onCopyClick(item);
                            break;
                        case R.id.popupwindow_delete:
                            listener.onDeleteClick(item);
                            break;
                        case R.id.popupwindow_report:
                            listener.onReportClick(item);
                            break;
                    }
                }
                // Dismiss runs for every tap, with or without a listener.
                dismiss();
            }
        };
        reply = view.findViewById(R.id.popupwindow_reply);
        reply.setOnClickListener(onClickListener);
        copy = view.findViewById(R.id.popupwindow_copy);
        copy.setOnClickListener(onClickListener);
        report = view.findViewById(R.id.popupwindow_report);
        report.setOnClickListener(onClickListener);
        delete = view.findViewById(R.id.popupwindow_delete);
        delete.setOnClickListener(onClickListener);
    }
    public void show(Replies item,boolean isDelete) {
        // All four views share the tag key R.id.icc_rv_click_id, which onClick reads.
        reply.setTag(R.id.icc_rv_click_id, item);
        copy.setTag(R.id.icc_rv_click_id, item);
        report.setTag(R.id.icc_rv_click_id, item);
        delete.setTag(R.id.icc_rv_click_id,item);
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // Full screen width at the bottom, applied by writing lp back with setAttributes.
        lp.width = DisplayMetricsTools.getWidthPixels();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.PopWindowReply);
        mWindow.setAttributes(lp);
        // A hidden delete uses GONE, so it takes no space in the layout; the flag is applied again
        // on every show.
        if(isDelete){
            delete.setVisibility(View.VISIBLE);
        }else{
            delete.setVisibility(View.GONE);
        }
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface OnPopReplyClickListener {
        void onCopyClick(Replies model);

        void onReplyClick(Replies model);

        void onDeleteClick(Replies model);

        void onReportClick(Replies model);
    }
}
