/*
 * Pairs notifications with their Meta paging record; both start null until filled.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Meta;
import com.calmevel.hyrz.network.response.model.Notification;

import java.util.List;

public class NotificationResponse extends BaseResponse {


    public Meta meta;
    public List<Notification> notifications;

}
