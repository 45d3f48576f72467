/*
 * Stores post drafts for the signed-in user in the draft table, one row per draft holding the user
 * id, a generated draft id and the draft as JSON. Each method first reads the user id from
 * PreferencesStore. When that id is empty the method does nothing or returns an empty list, false
 * or null, so drafts stay scoped to one user. addDraft creates the id and returns it, and
 * updateDraft and removeDraft need that id to find the row again. getAllDraft and isHasMore run
 * the same query.
 */
package com.calmevel.hyrz.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;

import com.calmevel.hyrz.network.koalahttp.KoalaGson;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SecurityMD5;
import com.calmevel.hyrz.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Topic 帖子数据操作
 *
 */
public class TopicDatabase {

    public final static String TABLE_NAME = "draft";
    public final static String COLUMN_USER_ID = "user_id";
    public final static String COLUMN_CONTENT = "content";
    public final static String COLUMN_DRAFT_ID = "draft_id";

    /**
     * Column order matters: getAllDraft reads content at index 0 and draft_id at index 1. Rows
     * come back highest _id first.
     */
    public final static String QUERY_ALL_DRAFT =
            "select " + COLUMN_CONTENT + "," + COLUMN_DRAFT_ID +
                    " from " + TABLE_NAME + " where " + COLUMN_USER_ID + " =? " +
                    " ORDER BY _id DESC";

    public static List<TopicDraft> getAllDraft(){
        List<TopicDraft> draftList = new ArrayList<>();
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            Cursor cursor = DBOperate.getInstance().
                    query(QUERY_ALL_DRAFT,
                            new String[]{PreferencesStore.getInstance().getUserInfo().id});
            while (cursor.moveToNext()){
                String content = cursor.getString(0);
                String draftId = cursor.getString(1);
                // A row whose JSON yields null is skipped. The column's draft id is set over the
                // parsed one because addDraft stores the draft as passed in and never writes the
                // generated id into it.
                TopicDraft topicDraft = KoalaGson.fromJson(TopicDraft.class,content);
                if(topicDraft != null){
                    topicDraft.draftId = draftId;
                    draftList.add(topicDraft);
                }
            }
        }
        return draftList;
    }

    public static boolean isHasMore(){

        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            Cursor cursor = DBOperate.getInstance().
                    query(QUERY_ALL_DRAFT,
                            new String[]{PreferencesStore.getInstance().getUserInfo().id});
            // Only the row count is used, so one draft of the current user is enough for true.
            int num = cursor.getCount();
            if (num < 1){
                return false;
            }else {
                return true;
            }
        }
        return false;

    }

    public static String addDraft(TopicDraft topicDraft){
        String draftId = null;
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            // The id is the MD5 of a random UUID string with the milliseconds since boot appended.
            // A null return means nothing was inserted; callers keep a non-null id to update or
            // remove the draft later.
            draftId = SecurityMD5.ToMD5(UUID.randomUUID().toString() + SystemClock.elapsedRealtime());
            ContentValues values = new ContentValues();
            values.put(COLUMN_USER_ID,PreferencesStore.getInstance().getUserInfo().id);
            values.put(COLUMN_DRAFT_ID,draftId);
            values.put(COLUMN_CONTENT,KoalaGson.toJson(topicDraft));
            DBOperate.getInstance().insert(TABLE_NAME,COLUMN_USER_ID,values);
        }
        return draftId;
    }

    public static void updateDraft(TopicDraft topicDraft){
        if(!StringUtils.isEmpty(topicDraft.draftId) && !StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            ContentValues values = new ContentValues();
            values.put(COLUMN_USER_ID,PreferencesStore.getInstance().getUserInfo().id);
            values.put(COLUMN_DRAFT_ID,topicDraft.draftId);
            values.put(COLUMN_CONTENT,KoalaGson.toJson(topicDraft));

            // Matching on both user id and draft id limits the write to the current user's row.
            DBOperate.getInstance().update(TABLE_NAME,values,COLUMN_USER_ID + " =? and " + COLUMN_DRAFT_ID + " =?",
                    new String[]{PreferencesStore.getInstance().getUserInfo().id,topicDraft.draftId});
        }
    }


    public static void removeDraft(String draftId){
        if(!StringUtils.isEmpty(PreferencesStore.getInstance().getUserInfo().id)){
            // Uses the same two-key match as updateDraft, so another user's draft with an equal id
            // is left alone.
            DBOperate.getInstance().delete(TABLE_NAME,COLUMN_USER_ID + " =? and " + COLUMN_DRAFT_ID + " =?",
                    new String[]{PreferencesStore.getInstance().getUserInfo().id,draftId});
        }
    }
}
