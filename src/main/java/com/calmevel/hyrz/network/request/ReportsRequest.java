/*
 * Describes a POST to /v1/reports under the configured host, with no parameters preset.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class ReportsRequest extends BaseRequest
{
    public ReportsRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/reports", KoalaRequestType.POST);
    }
}
