/*
 * Signal that makes PrivateLetterFragment scroll to its newest message when a keyboard height is
 * stored.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class SmoothPrivateLetterEvent implements IEvent {

    public SmoothPrivateLetterEvent(){
    }
}
