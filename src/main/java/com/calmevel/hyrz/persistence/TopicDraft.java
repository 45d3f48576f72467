package com.calmevel.hyrz.persistence;

import java.io.Serializable;
import java.util.List;

/**
 * 草稿Model
 *
 */
public class TopicDraft implements Serializable {

    public String boardId;
    public String topicId;
    /**
     * Set from the database column after loading, and assigned by addDraft.
     */
    public String draftId;//草稿箱自动生成
    public String boardName;
    /**
     * Creation time in seconds as a float string. For example, 1500 ms gives "1.5". Float
     * precision rounds large epoch values.
     */
    public String date = String.valueOf(System.currentTimeMillis() / 1000.0f);
    public String title;
    public List<TopicDraftContent> contents;
}
