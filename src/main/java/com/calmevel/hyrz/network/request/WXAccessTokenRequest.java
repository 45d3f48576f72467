/*
 * Describes a GET of the WeChat OAuth2 access-token endpoint, an absolute URL independent of the
 * configured host.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class WXAccessTokenRequest extends BaseRequest
{
    public WXAccessTokenRequest()
    {
        super("https://api.weixin.qq.com/sns/oauth2/access_token", KoalaRequestType.GET);
    }
}
