/*
 * Plain data holder for a banner: title, subtitle, image, type string and jump target.
 */
package com.calmevel.hyrz.network.response.model;

import com.calmevel.hyrz.network.response.AvatarResponse;

public class Banner {

    public String title;
    public String subtitle;
    public AvatarResponse image;
    public String banner_type;
    public Jumpable jumpable;
}
