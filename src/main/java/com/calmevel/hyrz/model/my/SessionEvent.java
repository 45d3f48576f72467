/*
 * Marker event with no fields; subscribers react to its type alone.
 */
package com.calmevel.hyrz.model.my;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class SessionEvent implements IEvent {
}
