/*
 * Describes a GET of /v1/subscriptions; maxStale is set to 2,419,200, the number of seconds in 28
 * days.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class SubscriptionRequest extends BaseRequest
{
    public SubscriptionRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/subscriptions", KoalaRequestType.GET);
        maxStale = 60 * 60 * 24 * 28;
    }
}
