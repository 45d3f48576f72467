/*
 * The same five reaction counters as Reactions, but not Serializable.
 */
package com.calmevel.hyrz.network.response.model;

public class ReactionsCount {
    public int thumbsup;
    public int thumbsdown;
    public int scream;
    public int joy;
    public int thinking_face;

}
