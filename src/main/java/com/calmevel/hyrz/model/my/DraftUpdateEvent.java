/*
 * Empty event; on receipt DraftsActivity reloads every draft from TopicDatabase.
 */
package com.calmevel.hyrz.model.my;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class DraftUpdateEvent implements IEvent {
    public DraftUpdateEvent() {

    }
}
