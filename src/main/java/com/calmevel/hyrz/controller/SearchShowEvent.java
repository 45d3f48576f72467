/*
 * Event whose isShow flag makes HomeActivity hide or restore the tab bar.
 */
package com.calmevel.hyrz.controller;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class SearchShowEvent implements IEvent {

    public boolean isShow;

    public SearchShowEvent(boolean isShow){
        this.isShow = isShow;
    }
}
