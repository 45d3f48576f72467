/*
 * Holds one topic's fields together with its author, board, reaction counts, its my_reaction list
 * and its view and reply counters.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Board;
import com.calmevel.hyrz.network.response.model.Reactions;
import com.calmevel.hyrz.network.response.model.User;

import java.util.ArrayList;
import java.util.List;

public class PublishTopicResponse extends BaseResponse {

    public String id;
    public String title;
    public String body;
    public String excerpt;
    public int replies_count;
    public String attachment_url;
    public String attachment_type;
    public String ts;
    public int views_count;
    public boolean favorited;
    /**
     * Only this list has a default, an empty one; user, board and reactions_count start null and
     * the counts start at 0.
     */
    public List<String> my_reaction = new ArrayList<>();
    public Reactions reactions_count;
    public User user;
    public Board board;

}
