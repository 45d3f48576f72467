/*
 * Describes a DELETE of /v1/user/unbind_wechat under the configured host, presetting no
 * parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class UnBindWeChatRequest extends BaseRequest
{
    public UnBindWeChatRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/unbind_wechat", KoalaRequestType.DELETE);
    }
}
