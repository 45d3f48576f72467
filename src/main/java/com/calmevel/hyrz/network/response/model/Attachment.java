/*
 * Serializable attachment with a key and metadata; transient fields are left out of Java
 * serialization.
 */
package com.calmevel.hyrz.network.response.model;

import java.io.Serializable;

public class Attachment implements Serializable {

    public String key;
    public MetaData metadata;

    public transient String type;
    public transient String path;
    public transient boolean isResend = false;
}
