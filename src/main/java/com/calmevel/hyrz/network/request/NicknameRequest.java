/*
 * Describes a POST to /v1/validates/username under the configured host, presetting no parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class NicknameRequest extends BaseRequest
{
    public NicknameRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/validates/username", KoalaRequestType.POST);
    }
}
