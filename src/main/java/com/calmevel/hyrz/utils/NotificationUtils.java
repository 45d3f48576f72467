/*
 * Sends a server request to delete one notification by building a RequestLogic with the request, a
 * task id and a listener, then executing it. The method returns at once and passes no result back
 * to its caller.
 */
package com.calmevel.hyrz.utils;

import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.DeleteNotificationRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;

public class NotificationUtils {
    public static void deleteNotification(String id){
        DeleteNotificationRequest request = new DeleteNotificationRequest(id);
        RequestLogic logic = new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("delete_notification" + id)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse result) {
                        if (result.respCode == 0){
                        }
                    }
                }).build();
        logic.execute();
    }
}
