/*
 * Describes a DELETE of /v1/user/unbind_mobile under the configured host, presetting no
 * parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class UnBindMobileRequest extends BaseRequest
{
    public UnBindMobileRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/unbind_mobile", KoalaRequestType.DELETE);
    }
}
