/*
 * Models a titled row with an icon; type 1 selects the item holder. Titles equal to the phone,
 * wechat or weibo resources also get a fixed tag string, such as "wechat", and every other title
 * leaves tag null.
 */
package com.calmevel.hyrz.model.my;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;

public class MyItem extends MyBaseItem {
    public int resId;
    public String title;
    public boolean isBind;
    public String tag;
    public MyItem(int resId, String title) {
        type = TYPE_ITEM;
        this.resId = resId;
        this.title = title;
        if (title.equals(MainApplication.getApp().getResources().getString(R.string.phone))) {
            tag = "mobile";
        } else if (title.equals(MainApplication.getApp().getResources().getString(R.string.wechat))) {
            tag = "wechat";
        } else if (title.equals(MainApplication.getApp().getResources().getString(R.string.weibo))) {
            tag = "weibo";
        }
    }
}
