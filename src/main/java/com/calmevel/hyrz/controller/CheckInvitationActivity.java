/*
 * Start-up routing screen that shows a loading dialog and then sends the user either to
 * HomeActivity or to InvitationActivity. A stored session token goes straight home. Without one,
 * it waits 500 ms and asks the server whether invitation codes are enabled, saving the returned
 * app URL along the way. Both exits create the message cache directory, dismiss the dialog, start
 * the next screen and finish this one, so it does not stay in the back stack.
 */
package com.calmevel.hyrz.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.my.InvitationActivity;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.InvitationRequest;
import com.calmevel.hyrz.network.response.InvitationResponse;
import com.calmevel.hyrz.network.response.model.Token;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.SystemUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.views.LoadingDialog;

import java.io.File;

public class CheckInvitationActivity extends BaseActivity{
    /**
     * Bound to the main looper, so the navigation runnables posted to it always run on the UI
     * thread, whichever thread delivers the network response.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isInvitation;
    private LoadingDialog loadingDialog;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_invitation);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        Token token = PreferencesStore.getInstance().getSession();
        if (token == null) {
            // A plain Handler created in onCreate uses the main thread's looper, so the delayed
            // request also starts from the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkInvitation();
                }
            }, 500);
        } else {
            startHome();
        }
    }

    private void startHome() {
        // The zero delay still defers navigation to a later main-thread message instead of running
        // it inside the caller.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                File outDir = SDCardUtil.getMessageCache();
                // Creates the message cache folder before the home screen can use it; a null
                // directory from SDCardUtil is skipped.
                if (outDir != null && !outDir.exists()) {
                    outDir.mkdirs();
                }
                loadingDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(CheckInvitationActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        } , 0);
    }

    private void startInvitation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                File outDir = SDCardUtil.getMessageCache();
                if (outDir != null && !outDir.exists()) {
                    outDir.mkdirs();
                }
                loadingDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(CheckInvitationActivity.this, InvitationActivity.class);
                startActivity(intent);
                finish();
            }
        } , 0);
    }

    private void checkInvitation() {
          InvitationRequest request = new InvitationRequest();
          RequestLogic.Builder builder = new RequestLogic.Builder().setRequest(request).setTaskId("invitation").setListener(new KoalaTaskListener<InvitationResponse>() {
              @Override
              protected void onResponse(InvitationResponse result) {
                  // A response code of 0 is treated as success. The app URL is saved first, then
                  // enable_invitation_code decides between the invitation screen and home.
                  if (result.respCode == 0) {
                      PreferencesStore.getInstance().saveMyAppUrl(result.myapp_url);
                      isInvitation = result.enable_invitation_code;
                      if (isInvitation) {
                          startInvitation();
                      } else {
                          startHome();
                      }
                  } else {
                      // On failure, the request is sent again 500 ms later while a network is
                      // available and this screen is not finishing. Without one, a toast is shown
                      // and the loading dialog stays up with no further attempt.
                      boolean isNetwork = SystemUtils.isNetworkAvailable(MainApplication.getApp());
                      if (isNetwork) {
                          handler.postDelayed(new Runnable() {
                              @Override
                              public void run() {
                                  if (!isFinishing()) {
                                      checkInvitation();
                                  }
                              }
                          }, 500);
                      } else {
                          ToastUtil.show(R.string.no_network);
                      }
                  }
              }
          });
          builder.build().execute();
    }
}
