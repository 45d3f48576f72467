/*
 * Serializable topic summary whose counts are kept as strings. User and board start as empty
 * objects, so their fields can be read right after construction without a null check.
 */
package com.calmevel.hyrz.network.response.model;

import java.io.Serializable;

/**
 * 帖子
 */
public class Topic implements Serializable {

    public String id;
    public String title;
    public String replies_count;
    public String board_id;
    public String excerpt;
    public String ts;
    public String kind;
    public String attachment_url;
    public String attachment_type;
    public String views_count;
    public User user = new User();
    public Board board = new Board();


}
