/*
 * Stand-in for com.sina.weibo.sdk.auth.sso.SsoHandler (Weibo Android SDK 3.1.x): there is no Weibo
 * client, so authorize answers the way it would when the user agrees: a fresh token is posted to
 * the listener on the main looper. authorizeCallBack has no activity result to read.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {
    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = newTokenValues();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    /** The uid of the Weibo account signed in on this device; every authorisation is for it. */
    public static final String UID = "1000000001";

    /**
     * The values an authorisation hands back: a random token, the account's uid and the user's
     * name, valid for 30 days.
     */
    public static Bundle newTokenValues() {
        String token = "2.00" + UUID.randomUUID().toString().replace("-", "");
        String uid = UID;
        Bundle values = new Bundle();
        values.putString("access_token", token);
        values.putString("refresh_token", "2.00" + UUID.randomUUID().toString().replace("-", ""));
        values.putString("uid", uid);
        values.putString("userName", "weibo_" + uid);
        values.putString("expires_in", String.valueOf(30L * 24 * 3600));
        return values;
    }
}
