/*
 * Title card with a title and id; the short constructor passes divider height 0, and given heights
 * are stored unconverted.
 */
package com.calmevel.hyrz.model.viewholder.cards;

public class NormalTitleCard extends BaseCard {
    public String title;
    public String id;

    public NormalTitleCard(String title,String id) {
        this(title,id,0);
    }
    public NormalTitleCard(String title,String id,int dividerHeight) {
        super();
        this.type=VIEW_TYPE_NORMAL_TITLE;
        this.title = title;
        this.id=id;
        this.dividerHeight=dividerHeight;
    }
}
