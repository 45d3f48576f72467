/*
 * Serializable user with id, username, an avatar URL string and an avatar object.
 */
package com.calmevel.hyrz.network.response.model;

import com.calmevel.hyrz.network.response.AvatarResponse;

import java.io.Serializable;

public class User implements Serializable {

    public String id;

    public String username;

    public String avatar_url;

    public AvatarResponse avatar;
}
