/*
 * Carries a downloaded video's local path from the OSS callback to PrivateLetterVideoActivity's
 * showVideo.
 */
package com.calmevel.hyrz.model.message;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class VideoLoadEvent implements IEvent {
    public String path;
    public VideoLoadEvent(String path){
        this.path = path;
    }
}
