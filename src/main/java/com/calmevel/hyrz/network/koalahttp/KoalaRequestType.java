/*
 * Request methods passed by request subclasses to their base constructor.
 */
package com.calmevel.hyrz.network.koalahttp;

public enum KoalaRequestType {
    GET, POST, DELETE, PATCH, SET, UPDATE
}
