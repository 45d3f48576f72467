/*
 * One chat message: channel, timestamp string, sender, ids, text, media type and attachment, plus
 * a nested copy of its conversation.
 */
package com.calmevel.hyrz.network.response.model;

public class ConversationMessage {
    public String channel;
    public String ts;
    public User sender;
    public String id;
    public String unique_id;
    public String text;
    public String media_type;
    public Attachment attachment;
    public CopyConversation conversation;

    /**
     * Non-static inner class, so each instance belongs to an enclosing message. Its constructor
     * always creates an empty top_message.
     */
    public class CopyConversation {
        public String channel;
        public String read_ts;
        public int unread_count;
        public User partner;
        public ConversationMessage top_message;

        public CopyConversation() {
            top_message = new ConversationMessage();
        }
    }
}
