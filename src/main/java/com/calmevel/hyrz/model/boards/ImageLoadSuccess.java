/*
 * Event with no fields, deliverable through the project's EventBus as an IEvent.
 */
package com.calmevel.hyrz.model.boards;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class ImageLoadSuccess implements IEvent {
}
