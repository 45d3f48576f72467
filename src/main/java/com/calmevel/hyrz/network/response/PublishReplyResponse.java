/*
 * Holds one reply's fields together with its author, its topic, reaction counts and nested
 * replies.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Reactions;
import com.calmevel.hyrz.network.response.model.Replies;
import com.calmevel.hyrz.network.response.model.Topic;
import com.calmevel.hyrz.network.response.model.User;

import java.util.ArrayList;
import java.util.List;

public class PublishReplyResponse extends BaseResponse {

    public String id;
    public String parent_id;
    public int replies_count;
    public String body;
    public String floor_no;
    public String ts;
    public Reactions reactions_count;
    public User user;
    public Topic topic;
    /**
     * Both lists start empty, while the object fields above them start null and replies_count
     * starts at 0.
     */
    public List<String> my_reaction = new ArrayList<>();
    public List<Replies> replies=new ArrayList<>();

    /**
     * Transient and separate from the string floor_no, so Java serialization drops it and it
     * starts at 0.
     */
    transient public int floor;

}
