/*
 * One notification: id, reason, timestamp, read flag as a string, the target's id and type, and
 * the notifiers with their count.
 */
package com.calmevel.hyrz.network.response.model;

import java.util.List;

public class Notification {
    public String id;
    public String reason;
    public String ts;
    public String read;
    public String notifiable_id;
    public String notifiable_type;
    public int notifiers_count;
    public List<User> notifiers;
    public NotificationContent content;
}
