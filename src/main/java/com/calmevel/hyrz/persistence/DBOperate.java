/*
 * Lazily created singleton that owns one DBHelper and forwards inserts, updates, deletes and raw
 * queries to its writable or readable database. AtUserDatabase, ConversationDatabase and
 * MessageDatabase all go through getInstance(), so they share this helper. release closes the
 * helper and clears the instance, so the next getInstance() builds a new one.
 */
package com.calmevel.hyrz.persistence;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 操作数据工具
 */
public class DBOperate {
    private static DBOperate instance = null;

    private DBHelper helper;

    private DBOperate() {
        helper = new DBHelper();
    }

    /**
     * The lock is taken only while instance is still null, and null is checked again inside it so
     * only one DBOperate gets built.
     */
    public static DBOperate getInstance() {
        if (instance == null) {
            synchronized (DBOperate.class) {
                if (instance == null) {
                    instance = new DBOperate();
                }
            }
        }
        return instance;
    }

    /**
     * 插入
     */
    public void insert(String table, String nullColumnHack, ContentValues values) {
        // The row id returned by SQLiteDatabase.insert, which is -1 on failure, is discarded.
        helper.getWritableDatabase().insert(table, nullColumnHack, values);
    }

    /**
     * 更新
     */
    public void update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        helper.getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    /**
     * 查询
     */
    public Cursor query(String sql, String[] selectionArgs) {
        // The caller owns the returned Cursor and is responsible for closing it.
        return helper.getReadableDatabase().rawQuery(sql, selectionArgs);
    }

    /**
     * 删除
     */
    public void delete(String table, String whereClause, String[] whereArgs) {
        helper.getWritableDatabase().delete(table, whereClause, whereArgs);
    }


    /**
     * 释放所有资源
     */
    public void release() {
        helper.close();
        instance = null;
    }
}
