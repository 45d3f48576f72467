/*
 * Search hit with id, body, title, reply count and timestamp, all strings.
 */
package com.calmevel.hyrz.network.response.model;

public class SearchTopic {
    public String id;
    public String body;
    public String title;
    public String replies_count;
    public String ts;
}
