package com.calmevel.hyrz.persistence;

import java.io.Serializable;
import java.math.BigDecimal;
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
     * Creation time in seconds as a plain decimal string, to the millisecond. For example, 1500 ms
     * gives "1.5".
     */
    public String date = BigDecimal.valueOf(System.currentTimeMillis(), 3).stripTrailingZeros().toPlainString();
    public String title;
    public List<TopicDraftContent> contents;
}
