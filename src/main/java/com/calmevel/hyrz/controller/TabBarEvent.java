/*
 * Asks HomeActivity to show the fragment class in fragmentName; isNoti also recolours the tab
 * icons.
 */
package com.calmevel.hyrz.controller;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class TabBarEvent implements IEvent {

    public String fragmentName;
    public boolean isNoti;


    public TabBarEvent(String fragmentName,boolean isNoti){
        this.fragmentName = fragmentName;
        this.isNoti = isNoti;
    }
}
