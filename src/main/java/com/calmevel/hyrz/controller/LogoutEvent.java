/*
 * Empty event; HomeActivity clears the session on receipt.
 */
package com.calmevel.hyrz.controller;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class LogoutEvent implements IEvent {
}
