/*
 * Event with no fields; receivers act on its type alone.
 */
package com.calmevel.hyrz.controller;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class UpdateConversationEvent implements IEvent {
}
