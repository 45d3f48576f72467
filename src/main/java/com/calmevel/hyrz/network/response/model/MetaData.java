/*
 * Serializable media width, height and duration, all stored as strings. The int constructor
 * converts height and width and leaves duration null.
 */
package com.calmevel.hyrz.network.response.model;

import java.io.Serializable;

public class MetaData implements Serializable {

    public String width;
    public String height;
    public String duration;
    public MetaData() {
    }

    public MetaData(int height, int width) {
        this.height = String.valueOf(height);
        this.width = String.valueOf(width);
    }
}
