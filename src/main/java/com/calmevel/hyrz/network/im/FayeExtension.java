/*
 * Faye extension payload that adds an access token and a version under the JSON keys access_token
 * and version.
 */
package com.calmevel.hyrz.network.im;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import org.mariotaku.okfaye.Extension;

@JsonObject
public class FayeExtension extends Extension {
    @JsonField(name = "access_token")
    public String accessToken;
    @JsonField(name = "version")
    public String version;

}
