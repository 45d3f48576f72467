/*
 * Carries no data; only its type, TYPE_FOOTER, marks it.
 */
package com.calmevel.hyrz.model.viewholder.cards;

public class LoadCard extends BaseCard {
    //列表底部的加载项
    public LoadCard() {
        super();
        this.type=TYPE_FOOTER;
    }
}
