/*
 * Holds one shared in-memory list of conversations and keeps it in step with ConversationDatabase
 * as letters arrive. The list is filled wholesale by initRepo or reloaded by getConversations, and
 * update changes it one pushed message at a time. release empties it and drops the shared
 * instance, so the next getInstance builds a new one.
 */
package com.calmevel.hyrz.network.im;

import com.calmevel.hyrz.network.response.model.Conversation;
import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.persistence.ConversationDatabase;

import java.util.ArrayList;
import java.util.List;

public class ConversationStore {

    private static ConversationStore instance = null;
    public List<Conversation> conversations;

    private ConversationStore() {
        conversations = new ArrayList<>();
    }

    public static ConversationStore getInstance() {
        if (instance == null) {
            synchronized (ConversationStore.class) {
                if (instance == null) {
                    instance = new ConversationStore();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces the contents in place, so callers already holding this list see the new entries.
     */
    void initRepo(List<Conversation> c) {
        conversations.clear();
        conversations.addAll(c);
    }

    /**
     * A message with no embedded conversation belongs to one already listed: the first entry with
     * the same channel takes it as its top message and read mark. A message that carries its
     * conversation starts a new entry at the front of the list and in the database.
     */
    void update(ConversationMessage message) {
        if (message.conversation == null) {
            for (Conversation conversation : conversations) {
                if (message.channel.equals(conversation.channel)) {
                    conversation.top_message = message;
                    conversation.read_ts = message.ts;
                    String ts = ConversationDatabase.getTsByChannel(conversation.channel);
                    // The top message was just set to this message, so this compares the stored ts
                    // with the new one. Only when they differ does the conversation pass through
                    // addUnReadCount and get saved. A channel not in the list changes nothing.
                    if (!ts.equals(conversation.top_message.ts)) {
                        conversation = ConversationDatabase.addUnReadCount(conversation);
                        ConversationDatabase.updateConversation(conversation);
                    }
                    break;
                }
            }

        } else {
            Conversation c = new Conversation();
            c.channel = message.conversation.channel;
            c.unread_count = message.conversation.unread_count;
            c.read_ts = message.conversation.read_ts;
            c.top_message = message;
            c.partner = message.conversation.partner;
            conversations.add(0, c);
            ConversationDatabase.addOneConversation(c);
        }
    }

    public List<Conversation> getConversations() {
        // Swaps in the list read from the database, so later initRepo and update calls work on
        // that list.
        conversations = ConversationDatabase.getAllConversation();
        return conversations;
    }

    public void release() {
        conversations.clear();
        instance = null;
    }
}
