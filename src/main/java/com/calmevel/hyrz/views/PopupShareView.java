/*
 * Bottom share dialog with three targets: Weibo, WeChat friend and WeChat moments. show stores the
 * TopicDetailResponse as a tag on each target layout and opens the dialog full width at the
 * bottom; a tap reads that tag, passes it to the listener method for that target and then
 * dismisses. Until show has run, the tags are null and a tap passes null to the listener.
 */
package com.calmevel.hyrz.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

public class PopupShareView {
    private Dialog dialog;
    private OnPopShareClickListener listener;
    private LinearLayout layout_share_wb, layout_share_wx_friend, layout_share_wx_moment;

    public PopupShareView(Activity activity, OnPopShareClickListener l){
        this.listener = l;
        View view = activity.getLayoutInflater().inflate(R.layout.popup_share_view,null);
        dialog = new Dialog(activity,R.style.DialogStyle);
        dialog.setContentView(view);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later show calls replace the tag, so a tap always passes the response from the
                // most recent show.
                TopicDetailResponse rps = (TopicDetailResponse) v.getTag(R.id.icc_rv_click_id);
                if(listener != null){
                    switch (v.getId()){
                        case R.id.layout_share_wb:
                            listener.onWeiboClick(rps);
                            break;
                        case R.id.layout_share_wx_friend:
                            listener.onWechatFriendClick(rps);
                            break;
                        case R.id.layout_share_wx_moment:
                            listener.onWechatMomentsClick(rps);
                            break;
                    }
                }
                // Runs after every tap, including when listener is null.
                dismiss();
            }
        };
        layout_share_wx_friend = (LinearLayout) view.findViewById(R.id.layout_share_wx_friend);
        layout_share_wx_friend.setOnClickListener(onClickListener);
        layout_share_wx_moment = (LinearLayout) view.findViewById(R.id.layout_share_wx_moment);
        layout_share_wx_moment.setOnClickListener(onClickListener);
        layout_share_wb = (LinearLayout) view.findViewById(R.id.layout_share_wb);
        layout_share_wb.setOnClickListener(onClickListener);
    }
    public void show(TopicDetailResponse rps){
        // Same tag key that onClick reads; all three views must be tagged so that any target sees
        // the response.
        layout_share_wx_friend.setTag(R.id.icc_rv_click_id,rps);
        layout_share_wx_moment.setTag(R.id.icc_rv_click_id,rps);
        layout_share_wb.setTag(R.id.icc_rv_click_id,rps);
        Window mWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        // Width is the screen width in pixels; setAttributes applies the edited lp.
        lp.width = DisplayMetricsTools.getWidthPixels();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.PopWindowReply);
        mWindow.setAttributes(lp);
        dialog.show();
    }
    public void dismiss(){
        dialog.dismiss();
    }

    public interface OnPopShareClickListener{
        void onWechatFriendClick(TopicDetailResponse rps);
        void onWechatMomentsClick(TopicDetailResponse rps);
        void onWeiboClick(TopicDetailResponse rps);
    }
}
