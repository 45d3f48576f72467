/*
 * Event with no payload that PrivateLetterFragment posts when its view is created.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class OpenMessageEvent implements IEvent {
    public OpenMessageEvent(){

    }
}
