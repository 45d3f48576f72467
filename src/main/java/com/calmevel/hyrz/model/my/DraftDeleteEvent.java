/*
 * Empty event posted by DraftsActivity once its last draft is deleted.
 */
package com.calmevel.hyrz.model.my;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class DraftDeleteEvent implements IEvent {

    public DraftDeleteEvent() {

    }
}
