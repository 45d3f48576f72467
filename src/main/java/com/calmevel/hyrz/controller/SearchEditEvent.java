/*
 * Event carrying the current search text in text, for subscribers.
 */
package com.calmevel.hyrz.controller;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class SearchEditEvent implements IEvent{

    public String text;


    public SearchEditEvent(String text){
        this.text = text;
    }
}
