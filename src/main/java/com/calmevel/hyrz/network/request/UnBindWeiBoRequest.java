/*
 * Describes a DELETE of /v1/user/unbind_weibo under the configured host, presetting no parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class UnBindWeiBoRequest extends BaseRequest
{
    public UnBindWeiBoRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/unbind_weibo", KoalaRequestType.DELETE);
    }
}
