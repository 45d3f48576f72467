/*
 * Keeps user ids and names in the atUser table through the shared DBOperate singleton. Rows are
 * appended without any duplicate check. Both reads order by the autoincrement _id descending, so
 * the most recently added rows come first.
 */
package com.calmevel.hyrz.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import com.calmevel.hyrz.network.response.model.User;

import java.util.ArrayList;
import java.util.List;

public class AtUserDatabase {

    public final static String TABLE_NAME = "atUser";

    public final static String COLUMN_USER_ID = "user_id";
    public final static String COLUMN_USER_NAME = "user_name";

    public final static String QUERY_ALL_AT_USER = "select " + COLUMN_USER_ID + "," + COLUMN_USER_NAME + " from " + TABLE_NAME + " ORDER BY _id DESC";

    public final static String QUERY_ONE_AT_USER = "select " + COLUMN_USER_ID + "," + COLUMN_USER_NAME + " from " + TABLE_NAME + " where user_name =? " + " ORDER BY _id DESC";


    /**
     * Builds one User per row, newest first, with only id and username set. An empty table gives
     * an empty list.
     */
    public static List<User> getAllAtUser() {
        List<User> list = new ArrayList<>();
        Cursor cursor = DBOperate.getInstance().query(QUERY_ALL_AT_USER, null);
        while (cursor.moveToNext()) {
            String userId = cursor.getString(0);
            String userName = cursor.getString(1);
            User user = new User();
            user.username = userName;
            user.id = userId;
            list.add(user);
        }
        return list;

    }

    /**
     * Looks the user up by name. Returns a new User even when no row matches, with id and username
     * left null; if several rows match, the last one read wins.
     */
    public static User getOneAtUser(String userName) {
        Cursor cursor = DBOperate.getInstance().query(QUERY_ONE_AT_USER, new String[]{userName});
        User user = new User();
        // Because of the DESC order, the row read last, and so kept, is the oldest matching one.
        while (cursor.moveToNext()) {
            user.id = cursor.getString(0);
            user.username = cursor.getString(1);
        }
        return user;

    }


    /**
     * Each call adds a new row even if the same user is already stored, so a name can appear
     * several times. user_id is passed as the nullColumnHack.
     */
    public static void addAtUser(String userId, String userName) {
        ContentValues cv = new ContentValues();
        cv.put(AtUserDatabase.COLUMN_USER_ID, userId);
        cv.put(AtUserDatabase.COLUMN_USER_NAME, userName);
        DBOperate.getInstance().insert(AtUserDatabase.TABLE_NAME, AtUserDatabase.COLUMN_USER_ID, cv);
    }


}
