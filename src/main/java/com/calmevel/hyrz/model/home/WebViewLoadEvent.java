/*
 * Event-bus event type with no fields; subscribers match on its type alone.
 */
package com.calmevel.hyrz.model.home;

import com.calmevel.hyrz.utils.eventbus.IEvent;

/**
 * description: 刷新webview
 */
public class WebViewLoadEvent implements IEvent {
    public WebViewLoadEvent() {
    }
}
