/*
 * Wraps one Notification as a list row, with the footer's view type kept beside it.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.network.response.model.Notification;

public class NotificationCard {

    public static final int TYPE_FOOTER=-1;

    public Notification notification;

    public NotificationCard(Notification notification){
        this.notification=notification;
    }
}
