/*
 * Describes a GET of /v1/messages under the configured host, with no maxStale override and no
 * preset parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class OffLineMessageRequest extends BaseRequest
{
    public OffLineMessageRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/messages", KoalaRequestType.GET);
    }
}
