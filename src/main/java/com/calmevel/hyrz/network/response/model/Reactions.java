/*
 * Serializable per-emoji reaction counts, five int fields that default to zero.
 */
package com.calmevel.hyrz.network.response.model;

import java.io.Serializable;

public class Reactions implements Serializable {


    public int thumbsup;
    public int thumbsdown;
    public int scream;
    public int joy;
    public int thinking_face;

}
