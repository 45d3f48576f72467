/*
 * Stand-in for com.sina.weibo.sdk.auth.WeiboAuthListener (Weibo Android SDK 3.1.x): the outcome of
 * an authorisation.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
