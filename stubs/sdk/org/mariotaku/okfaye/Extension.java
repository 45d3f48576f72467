/*
 * Stand-in for org.mariotaku.okfaye.Extension (okfaye, served only from JitPack): the "ext" object
 * sent with every Bayeux message. Subclasses carry the fields; LoganSquare serialises them.
 */
package org.mariotaku.okfaye;

import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public abstract class Extension {
}
