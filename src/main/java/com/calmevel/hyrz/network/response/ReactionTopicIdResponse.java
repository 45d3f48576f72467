/*
 * Holds my_reactions, an empty list by default, and reactions_count, which starts null.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Reactions;

import java.util.ArrayList;
import java.util.List;

public class ReactionTopicIdResponse extends BaseResponse{
    public List<String> my_reactions=new ArrayList<>();
    public Reactions reactions_count;
}
