/*
 * Opens the app's SQLite database through SQLiteOpenHelper at schema version 5, using the
 * application context. onCreate builds the draft, conversation, atUser and message tables for a
 * fresh database. onUpgrade adds columns, with the set of ALTER statements chosen by the old
 * version number.
 */
package com.calmevel.hyrz.persistence;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calmevel.hyrz.MainApplication;

class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on the next open.
     * onCreate runs only when the database does not exist yet.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "morespace.db";

    DBHelper() {
        super(MainApplication.getApp(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS draft(_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, draft_id TEXT, content TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS conversation(_id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_json TEXT, channel TEXT, ts TEXT, user_id TEXT) ");
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS atUser(_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_name TEXT) ");
        // message.ts is declared double, so its ordering and its comparisons with "ts < ?" are
        // numeric, unlike the TEXT conversation.ts.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS message(_id INTEGER PRIMARY KEY AUTOINCREMENT, message_json varchar, message_id varchar, ts double, channel varchar, user_id varchar) ");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (newVersion > oldVersion) {
            // Versions 1 and 2 fall through to the same statements, and lower old versions run
            // more ALTERs: from 4, only message.message_id is added. Any other old value adds
            // nothing.
            switch (oldVersion) {
                case 1:
                case 2:
                    db.execSQL("ALTER TABLE conversation add channel TEXT");
                    db.execSQL("ALTER TABLE conversation add ts TEXT");
                    db.execSQL("ALTER TABLE message add message_id TEXT");
                    break;
                case 3:
                    db.execSQL("ALTER TABLE conversation add ts TEXT");
                    db.execSQL("ALTER TABLE message add message_id TEXT");
                    break;
                case 4:
                    db.execSQL("ALTER TABLE message add message_id TEXT");
                    break;

            }
        }
    }
}
