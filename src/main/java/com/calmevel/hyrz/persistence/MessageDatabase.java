/*
 * Stores chat messages per signed-in user in the message table. Each row holds the message JSON
 * plus its channel, a numeric ts and the message id, used for filtering, paging and deduplication.
 * Reads come in pages of 15, newest first: a null lastTs gives a channel's latest page, and
 * passing the oldest ts already shown gives the next older page. Each query and write does
 * nothing, or returns an empty list or null, when the current user id is empty.
 */
package com.calmevel.hyrz.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmevel.hyrz.network.koalahttp.KoalaGson;
import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class MessageDatabase {

    public final static String TABLE_NAME = "message";
    public final static String COLUMN_USER_ID = "user_id";
    public final static String COLUMN_TS = "ts";
    public final static String COLUMN_CHANNEL = "channel";
    public final static String COLUMN_MESSAGE = "message_json";
    public final static String COLUMN_MESSAGE_ID = "message_id";

    /**
     * The newest 15 rows of a channel; ts is a double column, so the order is numeric.
     */
    public final static String QUERY_ALL_MESSAGE_BY_CHANNEL = "select " + COLUMN_MESSAGE + " from " + TABLE_NAME + " where "
            + COLUMN_USER_ID + " =? and " + COLUMN_CHANNEL + " =? order by ts desc limit 15";

    /**
     * The next page: up to 15 newest rows strictly older than the given ts, so a row with exactly
     * that ts is not returned.
     */
    public final static String QUERY_MORE_MESSAGE = "select " + COLUMN_MESSAGE + " from " + TABLE_NAME + " where "
            + COLUMN_USER_ID + " =? and " + COLUMN_CHANNEL + "=? and " + COLUMN_TS + " < ? order by ts desc limit 15 ";

    public final static String QUERY_LAST_MESSAGE = " select " + COLUMN_TS + " from " + TABLE_NAME + " where "
            + COLUMN_USER_ID + " =? and " + COLUMN_CHANNEL + " =? order by ts desc limit 1";

    /**
     * No channel filter, no limit and no ORDER BY: returns every message of the user.
     */
    public final static String QUERY_ALL_MESSAGE = "select " + COLUMN_MESSAGE + " from " + TABLE_NAME + " where "
            + COLUMN_USER_ID + " =?";

    public final static String QUERY_ALL_MESSAGE_ID = "select " + COLUMN_MESSAGE_ID + " from " + TABLE_NAME + " where "
            + COLUMN_USER_ID + " =? and " + COLUMN_CHANNEL + "=?";
    /**
     * @param channel  null查询所有  not null   :查询指定channel
     * @param lastTs   null  查找所有message   非null 查找指定ts的 更多数据
     */
    public static List<ConversationMessage> getAllMessage(String channel, String lastTs) {
        List<ConversationMessage> list = new ArrayList<>();
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            Cursor cursor = null;
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            // A non-null lastTs always takes the paging query, so channel must then be given as
            // well, since it is bound into QUERY_MORE_MESSAGE.
            if (lastTs == null) {
                if (channel == null) {
                    cursor = DBOperate.getInstance().query(MessageDatabase.QUERY_ALL_MESSAGE, new String[]{user_id});
                } else {
                    cursor = DBOperate.getInstance().query(MessageDatabase.QUERY_ALL_MESSAGE_BY_CHANNEL, new String[]{user_id, channel});
                }
            } else {
                cursor = DBOperate.getInstance().query(MessageDatabase.QUERY_MORE_MESSAGE, new String[]{user_id, channel, lastTs});
            }

            while (cursor.moveToNext()) {
                ConversationMessage message = KoalaGson.fromJson(ConversationMessage.class, cursor.getString(0));
                if (lastTs != null) {
                    // Repeats the ts < lastTs check on the parsed message. With lastTs "100.5", a
                    // message at "100.4" is kept and one at "100.5" is dropped. A null parse
                    // result is dropped here but added as-is in the other branch.
                    if (message != null && Double.valueOf(message.ts) < Double.valueOf(lastTs)) {
                        list.add(message);
                    }
                } else {
                    list.add(message);
                }
            }
            cursor.close();

        }
        return list;
    }

    /**
     * @param channel  null返回空列表  not null   :查询指定channel
     */
    public static List<String> queryAllMessageId(String channel) {
        // Ids that StringUtils.isEmpty rejects are left out, so a message with an empty id is
        // never found repeated by isRepeat.
        List<String> list = new ArrayList<>();
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            Cursor cursor = null;
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            if (channel != null) {
                cursor = DBOperate.getInstance().query(MessageDatabase.QUERY_ALL_MESSAGE_ID, new String[]{user_id, channel});
            }

            while (cursor != null && cursor.moveToNext()) {
                String messageId = cursor.getString(0);
                if (!StringUtils.isEmpty(messageId)) {
                    list.add(messageId);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return list;
    }


    /**
     * The channel's newest ts as a plain decimal string, or null when the channel has no rows.
     * Stored 1234567890.5 gives "1234567890.5", and 1234567890.0 gives "1234567890".
     */
    public static String getLastMessageTs(String channel) {
        String s = null;
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            String user_id = PreferencesStore.getInstance().getUserInfo().id;
            Cursor cursor = DBOperate.getInstance().query(MessageDatabase.QUERY_LAST_MESSAGE, new String[]{user_id, channel});
            while (cursor.moveToNext()) {
                // ts is a double column, whose getString keeps only six digits ("1.7976e+09")
                s = BigDecimal.valueOf(cursor.getDouble(0)).stripTrailingZeros().toPlainString();
            }
            cursor.close();
        }
        return s;
    }

    /**
     * Messages whose id is already stored for the channel are skipped, so inserts are deduplicated
     * by id. Synchronized, since pages fetched at the same time (two socket connections after a
     * login) would otherwise both pass the check.
     */
    public static synchronized void addMessage(List<ConversationMessage> list) {
        for (ConversationMessage message : list) {
            if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
                // Each check runs a fresh id query for the channel, so n messages cost n queries.
                // Because each row is inserted before the next check, a duplicate id within the
                // same list is also skipped.
                boolean repeat = isRepeat(message);
                if (!repeat) {
                    String user_id = PreferencesStore.getInstance().getUserInfo().id;
                    ContentValues cv = new ContentValues();
                    cv.put(MessageDatabase.COLUMN_CHANNEL, message.channel);
                    // Stored as a double so ordering and the ts < ? paging compare numerically. A
                    // non-numeric ts makes Double.valueOf throw, and the rest of the list is not
                    // processed.
                    cv.put(MessageDatabase.COLUMN_TS, Double.valueOf(message.ts));
                    cv.put(MessageDatabase.COLUMN_USER_ID, user_id);
                    cv.put(MessageDatabase.COLUMN_MESSAGE_ID, message.id);
                    // This JSON is what the reads parse back; the other columns only serve
                    // filtering and ordering.
                    cv.put(MessageDatabase.COLUMN_MESSAGE, KoalaGson.toJson(message));
                    DBOperate.getInstance().insert(MessageDatabase.TABLE_NAME, MessageDatabase.COLUMN_USER_ID, cv);
                }
            }
        }

    }


    /**
     * Deletes every stored message whose channel matches; does nothing when no user is signed in.
     */
    public static void removeMessage(String channel) {
        if (!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)) {
            DBOperate.getInstance().delete(MessageDatabase.TABLE_NAME,
                    COLUMN_CHANNEL + " =? ",
                    new String[]{channel});
        }
    }


    /**
     * True when m.id is among the ids stored for m.channel. A null channel gives an empty id list,
     * so the message counts as new.
     */
    public static boolean isRepeat(ConversationMessage m) {
        List<String> list = MessageDatabase.queryAllMessageId(m.channel);
        return list.indexOf(m.id) != -1;
    }


}
