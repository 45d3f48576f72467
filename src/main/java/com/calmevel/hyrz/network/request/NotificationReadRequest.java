/*
 * Describes a POST to /v1/notification_reads under the configured host, with no preset parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class NotificationReadRequest extends BaseRequest
{
    public NotificationReadRequest()
    {
        super(NetworkConstants.getInstance().getHost() + "/v1/notification_reads", KoalaRequestType.POST);
    }
}
