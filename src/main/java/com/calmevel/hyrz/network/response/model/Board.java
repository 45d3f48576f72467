/*
 * Serializable board with name, image and topic counts. The four transient permission flags
 * default to false and are left out of Java serialization.
 */
package com.calmevel.hyrz.network.response.model;

import com.calmevel.hyrz.network.response.AvatarResponse;

import java.io.Serializable;

public class Board implements Serializable {
    public String id;
    public String name;
    public AvatarResponse image;
    public int topics_count;
    public int today_topics_count;

    public transient boolean create;
    public transient boolean update;
    public transient boolean delete;
    public transient boolean read;
}
