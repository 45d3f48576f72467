/*
 * Event-bus message that carries a chosen user together with an integer tag set by whoever posts
 * it.
 */
package com.calmevel.hyrz.model.home;

import com.calmevel.hyrz.network.response.model.User;
import com.calmevel.hyrz.utils.eventbus.IEvent;

public class AtChooseEvent implements IEvent {
    public User user;
    public int tag;

    public AtChooseEvent(User user, int tag) {
        this.user = user;
        this.tag = tag;
    }
}
