/*
 * Event-bus event pairing a text string with an Attachment; both are stored exactly as passed to
 * the constructor.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.network.response.model.Attachment;
import com.calmevel.hyrz.utils.eventbus.IEvent;

public class MeSendEvent implements IEvent {
    public Attachment attachment;
    public String text;

    public MeSendEvent(String text, Attachment attachment) {
        this.text = text;
        this.attachment = attachment;
    }
}
