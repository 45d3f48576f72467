/*
 * Describes a GET of the public Weibo users/show endpoint, a fixed absolute URL that bypasses the
 * NetworkConstants host.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class WBAccessInfoRequest extends BaseRequest
{
    public WBAccessInfoRequest()
    {
        super("https://api.weibo.com/2/users/show.json", KoalaRequestType.GET);
    }
}
