/*
 * Marker event with no fields, matched on type by event-bus subscribers.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class CloseKeyboardEvent implements IEvent{

}
