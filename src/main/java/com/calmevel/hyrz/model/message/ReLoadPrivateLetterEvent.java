/*
 * Event carrying a SwipeRefreshLayout, so a subscriber reloading private letters can control that
 * refresh widget.
 */
package com.calmevel.hyrz.model.message;

import android.support.v4.widget.SwipeRefreshLayout;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class ReLoadPrivateLetterEvent implements IEvent {
    public SwipeRefreshLayout layout;
    public ReLoadPrivateLetterEvent(SwipeRefreshLayout layout){
        this.layout = layout;
    }
}
