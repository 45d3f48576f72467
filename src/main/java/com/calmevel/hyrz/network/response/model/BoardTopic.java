/*
 * Holds a board's id and name with its topics; the topic list starts empty.
 */
package com.calmevel.hyrz.network.response.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 版块及其帖子列表
 */
public class BoardTopic {
    public String id;
    public String name;
    public List<Topic> topics = new ArrayList<>();
}
