/*
 * Holds only a reply body for notification content.
 */
package com.calmevel.hyrz.network.response.model;

public class NotiReply {

    public String body;
}
