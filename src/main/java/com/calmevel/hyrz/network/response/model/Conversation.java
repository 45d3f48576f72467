/*
 * Summary of one conversation with its partner, unread count and newest message.
 */
package com.calmevel.hyrz.network.response.model;

import java.math.BigDecimal;

public class Conversation {

    public String channel;
    public String read_ts;
    public int unread_count;
    public User partner;
    public ConversationMessage top_message;

    /**
     * Lazily stores a text placeholder whose ts is the current time in epoch milliseconds, e.g.
     * 1234567890123 stays "1234567890123". The field keeps the placeholder, so later direct reads
     * of top_message see it too.
     */
    public ConversationMessage getTop_message() {
        if (top_message == null) {
            top_message = new ConversationMessage();
            top_message.text = "[无消息]";
            long ts = System.currentTimeMillis();
            top_message.ts = new BigDecimal(String.valueOf(ts)).stripTrailingZeros().toPlainString();
            top_message.media_type = "text";
        }
        return top_message;
    }
}
