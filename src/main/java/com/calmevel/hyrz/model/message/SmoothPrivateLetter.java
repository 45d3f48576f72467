/*
 * Event type with no payload, separate from SmoothPrivateLetterEvent, which the fragment
 * subscribes to.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class SmoothPrivateLetter implements IEvent {
    public SmoothPrivateLetter(){
    }
}
