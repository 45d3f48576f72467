/*
 * Event-bus message carrying a single show-or-hide flag in isShow.
 */
package com.calmevel.hyrz.controller;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class FabShowEvent implements IEvent {

    public boolean isShow;

    public FabShowEvent(boolean isShow){
        this.isShow = isShow;
    }
}
