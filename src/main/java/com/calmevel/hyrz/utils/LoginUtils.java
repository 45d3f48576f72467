/*
 * Opens the login home screen from the application object, adding the new-task flag that a start
 * outside any activity requires.
 */
package com.calmevel.hyrz.utils;

import android.content.Intent;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.model.my.LoginHomeActivity;

public class LoginUtils {

    public static void LoginActivity(){
        Intent intent = new Intent();
        intent.setClass(MainApplication.getApp(), LoginHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainApplication.getApp().startActivity(intent);
    }
}
