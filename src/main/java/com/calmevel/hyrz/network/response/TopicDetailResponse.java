/*
 * Holds a full topic: its text, counters, attachment url and type, closed and favorited flags,
 * author, board and reactions.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Board;
import com.calmevel.hyrz.network.response.model.Reactions;
import com.calmevel.hyrz.network.response.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TopicDetailResponse extends BaseResponse implements Serializable {

    public String id;
    public String title;
    public String body;
    public int replies_count;
    public String ts;
    public boolean favorited;
    public int views_count;
    public String attachment_url;
    public String attachment_type;
    public boolean closed;

    public String excerpt;
    public Reactions reactions_count;
    public User user;
    /**
     * board and my_reactions are built up front, so neither is null on a constructed object, while
     * user and reactions_count start null.
     */
    public Board board=new Board();
    public List<String> my_reactions = new ArrayList<>();

}
