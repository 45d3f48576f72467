/*
 * Describes a GET of the WeChat user-info endpoint, an absolute URL rather than one built from
 * NetworkConstants.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class WXUserInfoRequest extends BaseRequest
{
    public WXUserInfoRequest()
    {
        super("https://api.weixin.qq.com/sns/userinfo", KoalaRequestType.GET);
    }
}
