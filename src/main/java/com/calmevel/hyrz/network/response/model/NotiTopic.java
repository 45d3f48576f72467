/*
 * Holds only a topic title for notification content.
 */
package com.calmevel.hyrz.network.response.model;

public class NotiTopic {

    public String title;
}
