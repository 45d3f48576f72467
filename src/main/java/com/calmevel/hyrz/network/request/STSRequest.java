/*
 * Describes a POST to /v1/user/aliyun_sts_token under the configured host, presetting no
 * parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class STSRequest extends BaseRequest
{
    public STSRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/aliyun_sts_token", KoalaRequestType.POST);
    }
}
