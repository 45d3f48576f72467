/*
 * Serializable reply to a topic, with nested child replies, the caller's own reactions and floor
 * data. clone builds one from a publish-reply response, field by field.
 */
package com.calmevel.hyrz.network.response.model;

import com.calmevel.hyrz.network.response.PublishReplyResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 帖子回复
 */
public class Replies implements Serializable {

    public String id;
    public String body;
    public String ts;
    public String parent_id;
    public int replies_count;
    public Reactions reactions_count;
    public User user;
    public List<String> my_reaction = new ArrayList<>();
    public List<Replies> replies = new ArrayList<>();

    public Topic topic;

    /**
     * Transient, so Java serialization drops floor and keeps floor_no.
     */
    public transient int floor;
    public String floor_no;

    /**
     * Shallow copy: the user, topic, reaction object and both lists are the same objects as in
     * source, so adding to child.replies also changes source.replies.
     */
    public static Replies clone(PublishReplyResponse source) {
        Replies child = new Replies();
        child.id = source.id;
        child.body = source.body;
        child.ts = source.ts;
        child.parent_id = source.parent_id;
        child.replies_count = source.replies_count;
        child.reactions_count = source.reactions_count;
        child.user = source.user;
        child.my_reaction = source.my_reaction;
        child.replies = source.replies;
        child.topic = source.topic;
        child.floor = source.floor;
        child.floor_no = source.floor_no;
        return child;
    }
}
