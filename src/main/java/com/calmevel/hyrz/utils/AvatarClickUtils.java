/*
 * Opens the profile screen for a user by starting an explicit intent to MyProfileActivity, with
 * the id under INTENT_USER_ID, from the given context.
 */
package com.calmevel.hyrz.utils;

import android.content.Context;
import android.content.Intent;

import com.calmevel.hyrz.model.my.MyProfileActivity;

/**
 * 跳转到各种Activity
 */
public class AvatarClickUtils {

    public static void clickToMyProfile(Context context,String user_id){
        Intent mIntent = new Intent();
        mIntent.setClass(context, MyProfileActivity.class);
        mIntent.putExtra(Constants.INTENT_USER_ID,user_id);
        context.startActivity(mIntent);
    }
}
