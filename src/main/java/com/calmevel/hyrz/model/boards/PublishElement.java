/*
 * Plain holder for one post element: a type code fixed at construction, with constants for text,
 * image, audio and video, plus path and content strings.
 */
package com.calmevel.hyrz.model.boards;

public class PublishElement {

    public static final int TEXT = 0;
    public static final int IMAGE = 1;
    public static final int AUDIO = 2;
    public static final int VIDEO = 3;
    public String path;
    public String content;
    public int type;

    public PublishElement(int type) {
        this.type = type;
    }
}
