/*
 * Holds only a board name for notification content.
 */
package com.calmevel.hyrz.network.response.model;

public class NotiBoard {

    public String name;

}
