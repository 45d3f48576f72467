/*
 * Special topic entry: id, name and image.
 */
package com.calmevel.hyrz.network.response.model;

import com.calmevel.hyrz.network.response.AvatarResponse;

public class SpecialTopic {

    public String id;
    public String name;
    public AvatarResponse image;
}
