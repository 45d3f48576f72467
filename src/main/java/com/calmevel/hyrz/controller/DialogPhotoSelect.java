/*
 * Bottom-anchored dialog offering "take photo" or "choose from album", which reports the choice
 * through SelectPhotoListener. Each tap first calls the listener and then dismisses the dialog.
 * show sets the window to full screen width and applies the bottom gravity and animation before
 * displaying it.
 */
package com.calmevel.hyrz.controller;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.utils.DisplayMetricsTools;

public class DialogPhotoSelect {
    private Dialog dialog;
    public DialogPhotoSelect(Activity activity , final SelectPhotoListener listener){
        View content = activity.getLayoutInflater().inflate(R.layout.popupwindow_select_photo, null);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(content);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on views other than the two options reach the default branch, which only
                // dismisses the dialog.
                switch (v.getId()) {
                    case R.id.take_camera:
                        listener.cameraSelectListener();
                        break;
                    case R.id.take_photo:
                        listener.albumSelectListener();
                        break;
                    default:
                        break;
                }
                dismiss();
            }
        };
        content.findViewById(R.id.take_camera).setOnClickListener(onClickListener);
        content.findViewById(R.id.take_photo).setOnClickListener(onClickListener);
    }

    public void show(){
        Window mWindow = dialog.getWindow();
        // Window attributes are changed before dialog.show() so the first display already uses the
        // full width, bottom gravity and animation.
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = DisplayMetricsTools.getWidthPixels();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.PopWindowReply);
        mWindow.setAttributes(lp);
        dialog.show();
    }

    public void dismiss(){
        dialog.dismiss();
    }


    /**
     * CameraAlbumHelper implements this interface, routing the camera choice to its camera routine
     * and the album choice to its gallery routine.
     */
    public interface SelectPhotoListener{
         void cameraSelectListener();
         void albumSelectListener();
    }
}
