/*
 * Marks the header row, whose type 0 selects the header holder.
 */
package com.calmevel.hyrz.model.my;

public class MyHeader extends MyBaseItem {
    public MyHeader() {
        type = TYPE_HEADER;
    }
}
