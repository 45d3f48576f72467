/*
 * Carries conversations in a list that starts empty, so iterating a constructed response never
 * meets null.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class ConversationsResponse extends BaseResponse {
    public List<Conversation> conversations = new ArrayList<>();
}
