/*
 * Persists conversations per signed-in user in the conversation table. Each row holds the whole
 * Conversation as JSON, plus its channel and newest-message ts in separate columns for lookup and
 * ordering. Each query and write first reads the current user id from PreferencesStore and does
 * nothing, or returns an empty list or null, when that id is empty; rows of different accounts
 * stay apart by user_id. addOneConversation keys rows by user and channel: it reads the stored ts
 * through getTsByChannel, both to choose insert or update and to decide whether to raise the
 * unread count.
 */
package com.calmevel.hyrz.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmevel.hyrz.network.koalahttp.KoalaGson;
import com.calmevel.hyrz.network.response.model.Conversation;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ConversationDatabase {

    public final static String TABLE_NAME = "conversation";
    public final static String COLUMN_USER_ID = "user_id";
    public final static String COLUMN_CONVERSATION = "conversation_json";
    public final static String COLUMN_CHANNEL = "channel";
    public final static String COLUMN_TS = "ts";

    /**
     * ts is a TEXT column, so rows sort as strings. This matches numeric order only while all ts
     * values have the same number of digits before any decimal point: "9" sorts above "10". Rows
     * without a ts come last.
     */
    private final static String QUERY_ALL_CONVERSATION = "select " + COLUMN_CONVERSATION + " , " + COLUMN_USER_ID + " from " + TABLE_NAME + " where user_id =? order by ts desc";

    private final static String QUERY_ALL_CHANNEL = "select " + COLUMN_CHANNEL + " from " + TABLE_NAME + " where user_id =?";

    private final static String QUERY_ONE_CONVERSATION_BY_CHANNEL = "select " + COLUMN_CONVERSATION + " from " + TABLE_NAME + " where user_id =? and channel =?";

    private final static String QUERY_TS_BY_CHANNEL = "select " + COLUMN_TS + " from " + TABLE_NAME + " where user_id =? and channel =?";


    /**
     * 获取当前用户的所有会话
     */
    public static List<Conversation> getAllConversation() {
        // Each row's JSON is parsed back into a Conversation, so every field, including
        // unread_count, is as it was when last saved.
        List<Conversation> list = new ArrayList<>();
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            Cursor cursor = DBOperate.getInstance().query(QUERY_ALL_CONVERSATION, new String[]{
                    PreferencesStore.getInstance().getUserInfo().id});
            while (cursor.moveToNext()) {
                Conversation conversation = KoalaGson.fromJson(Conversation.class, cursor.getString(0));
                list.add(conversation);
            }
        }
        return list;
    }

    /**
     * 获取所有的channel
     */
    public static List<String> getAllChannel() {
        // Gives one entry per row, so a channel stored twice through addConversation appears
        // twice.
        List<String> channels = new ArrayList<>();
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            Cursor cursor = DBOperate.getInstance().query(QUERY_ALL_CHANNEL, new String[]{
                    PreferencesStore.getInstance().getUserInfo().id});
            while (cursor.moveToNext()) {
                String channel = cursor.getString(0);
                channels.add(channel);
            }
        }
        return channels;
    }


    /**
     * 获取指定channel 的ts
     */
    public static String getTsByChannel(String channel) {
        // null means no matching row or no signed-in user. Rows written by addConversation have no
        // ts and also give null. With several matching rows, the last one read wins.
        String s = null;
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            Cursor cursor = DBOperate.getInstance().query(QUERY_TS_BY_CHANNEL, new String[]{
                    PreferencesStore.getInstance().getUserInfo().id, channel});
            while (cursor.moveToNext()) {
                s = cursor.getString(0);
            }
        }
        return s;
    }


    /**
     * 获取指定channel 的会话
     */
    public static Conversation getOneConversation(String channel) {
        // Returns null when no row matches; with several matches, the last parsed row is returned.
        Conversation conversation = null;
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            Cursor cursor = DBOperate.getInstance().query(QUERY_ONE_CONVERSATION_BY_CHANNEL, new String[]{
                    PreferencesStore.getInstance().getUserInfo().id, channel});
            while (cursor.moveToNext()) {
                conversation = KoalaGson.fromJson(Conversation.class, cursor.getString(0));
            }
        }
        return conversation;
    }


    /**
     * Always inserts one row per item, with no check for an existing channel and no ts column.
     * Such rows sort last in getAllConversation, and getTsByChannel returns null for them.
     */
    public static void addConversation(List<Conversation> list) {
        for (Conversation conversation : list) {
            // The user check runs once per item; with no signed-in user, nothing is written.
            if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
                String user_id = PreferencesStore.getInstance().getUserInfo().id;
                ContentValues cv = new ContentValues();
                cv.put(COLUMN_CONVERSATION, KoalaGson.toJson(conversation));
                cv.put(COLUMN_USER_ID, user_id);
                cv.put(COLUMN_CHANNEL, conversation.channel);
                DBOperate.getInstance().insert(TABLE_NAME, ConversationDatabase.COLUMN_USER_ID, cv);
            }
        }
    }

    /**
     * Skipped entirely when no user is signed in or top_message is null. The field is read
     * directly, so getTop_message's placeholder does not apply here.
     */
    public static void addOneConversation(Conversation conversation) {
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)
         && conversation.top_message!=null) {
            // The stored ts for this channel. null selects the insert branch below.
            String ts = ConversationDatabase.getTsByChannel(conversation.channel);
            if (!StringUtils.isEmpty(ts)) {
                // The unread count rises only when a row exists and its ts string differs from the
                // incoming one. Stored "1.5" against incoming "2.0" adds 1, and so do "1.5" and
                // "1.50", since strings are compared. The increment applies to the incoming
                // object's count: if it arrives with 3, the saved value is 4.
                if (!ts.equals(conversation.top_message.ts)) {
                    conversation = addUnReadCount(conversation);
                }
            }
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_CONVERSATION, KoalaGson.toJson(conversation));
            cv.put(COLUMN_USER_ID, user_id);
            cv.put(COLUMN_CHANNEL, conversation.channel);
            // Kept in its own column so QUERY_ALL_CONVERSATION can order by it and getTsByChannel
            // can read it without parsing JSON.
            cv.put(COLUMN_TS, conversation.top_message.ts);
            // A channel already stored has its row rewritten, so it keeps one row.
            if (ts == null) {
                DBOperate.getInstance().insert(TABLE_NAME, ConversationDatabase.COLUMN_USER_ID, cv);
            } else {
                DBOperate.getInstance().update(TABLE_NAME, cv, COLUMN_USER_ID + " =? and " + COLUMN_CHANNEL + " =?", new String[]{user_id,
                        conversation.channel});
            }
        }
    }


    /**
     * Rewrites the row for this user and channel; if no row matches, update writes nothing.
     * Because it calls getTop_message(), a conversation without a newest message is saved with the
     * placeholder and a current millisecond ts.
     */
    public static void updateConversation(Conversation conversation) {
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_CONVERSATION, KoalaGson.toJson(conversation));
            cv.put(COLUMN_USER_ID, user_id);
            cv.put(COLUMN_CHANNEL, conversation.channel);
            cv.put(COLUMN_TS, conversation.getTop_message().ts);
            DBOperate.getInstance().update(TABLE_NAME, cv, COLUMN_USER_ID + " =? and " + COLUMN_CHANNEL + " =?", new String[]{PreferencesStore.getInstance().getUserInfo().id,
                    conversation.channel});
        }
    }


    /**
     * 清空当前用户的所有会话
     */
    public static void removeConversation() {

        // Deletes only the current user's rows; other accounts' conversations stay.
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            DBOperate.getInstance().delete(TABLE_NAME,
                    COLUMN_USER_ID + " =? "
                    , new String[]{PreferencesStore.getInstance().getUserInfo().id});
        }
    }

    /**
     * Mutates and returns the same object, e.g. 2 becomes 3. Nothing is written to the table here.
     */
    public static Conversation addUnReadCount(Conversation conversation) {
        conversation.unread_count += 1;
        return conversation;
    }

    /**
     * Resets the count to zero.
     */
    public static Conversation clearUnReadCount(Conversation conversation) {
        // Changes only the object in memory. The zero is stored only when the object is saved
        // again, for example through updateConversation.
        conversation.unread_count = 0;
        return conversation;
    }


}
