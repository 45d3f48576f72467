/*
 * Bundles a topic, a reply list and one single reply; all three start null, so each needs a check
 * before use.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Replies;
import com.calmevel.hyrz.network.response.model.Topic;

import java.util.List;

public class NearRepliesResponse extends BaseResponse {

    public Topic topic;
    public List<Replies> replies;
    public Replies reply;
}
