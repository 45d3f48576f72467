/*
 * Handles push broadcasts with action ACTION_PUSH. Every such broadcast first posts an unread
 * NotiComeEvent, so the badge updates even when no notification is shown. The payload is then
 * parsed from the JSON extra into NotificationReceiverContent. A system notification follows only
 * if parsing succeeds and the do-not-disturb preference is off. Tapping the notification opens
 * HomeActivity.
 */
package com.calmevel.hyrz.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.avos.avoscloud.LogUtil;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.network.koalahttp.KoalaGson;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.eventbus.EventBus;

public class MyPushReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH = "com.calmevel.hyrz.UPDATE_STATUS";
    private static final String TAG = "MyPushReceiver";
    private NotificationManager mNotificationManager;
    /**
     * Every notification is posted with this same id, so a new one replaces the one still shown.
     */
    private int notificationId =-1;
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.log.d(TAG,"Get Broadcat");

        // The true && leaves the value equal to the stored do-not-disturb preference.
        boolean isDisturb = true && PreferencesStore.getInstance().getIsDisturb();
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action) && action.equals(ACTION_PUSH)) {
            // Posted before parsing, so a null payload or do-not-disturb still raises the badge.
            EventBus.getDefault().post(new NotiComeEvent(false));
            // The payload arrives as a JSON string in the "com.avos.avoscloud.Data" extra.
            NotificationReceiverContent content = KoalaGson.fromJson(NotificationReceiverContent.class, intent.getExtras().getString("com.avos.avoscloud.Data"));
            if (content == null || isDisturb) {
                return;
            }
            showNotification(content, context);
        }
    }

    private void showNotification(NotificationReceiverContent content, Context context) {
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, HomeActivity.class);

        // Request code 0 and flags 0: every notification shares one PendingIntent that opens
        // HomeActivity.
        PendingIntent pending = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);
        // Only alert is shown as text. Auto-cancel dismisses the notification on tap, and the
        // defaults add sound and vibration.
        mBuilder.setSmallIcon(R.mipmap.ic_notifications_white_24dp)
                .setAutoCancel(true)
                .setContentText(content.alert)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mBuilder.setContentIntent(pending);

        Notification notification = mBuilder.build();
        mNotificationManager.notify(notificationId, notification);
    }
}
