/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.WXWebpageObject (old WeChat SDK): a shared web page.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
