/*
 * Base list entry whose type field holds one of the three view-type constants.
 */
package com.calmevel.hyrz.model.my;

public class MyBaseItem {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_SLIDER = 2;

    public int type;
}
