/*
 * Notification body: text, related topic, reply and board, reaction counts, notifier count and end
 * time.
 */
package com.calmevel.hyrz.network.response.model;

public class NotificationContent {

    public String text;

    public NotiTopic topic;
    public NotiReply reply;
    public NotiBoard board;
    public ReactionsCount reactions_count;
    public int notifiers_count;
    public long end_time;
}
