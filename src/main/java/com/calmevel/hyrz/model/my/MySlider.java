/*
 * Menu item model carrying a spacer height, with its type fixed at 2.
 */
package com.calmevel.hyrz.model.my;

public class MySlider extends MyBaseItem {
    public int height;

    public MySlider(int height) {
        type=TYPE_SLIDER;
        this.height=height;
    }
}
