/*
 * Event carrying the name of a fragment, published through the app's event bus.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class NotifyShowEvent implements IEvent {
    public String fragmentName;
    public NotifyShowEvent(String fragmentName){
        this.fragmentName = fragmentName;
    }
}
