/*
 * Event with no fields; its type alone is the message.
 */
package com.calmevel.hyrz.controller;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class PlaceHolderEvent implements IEvent {
}
