/*
 * DELETE request for one notification, with id appended unencoded to /v1/notifications/; a null id
 * becomes the text "null" in the path.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class DeleteNotificationRequest extends BaseRequest {


    public DeleteNotificationRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/notifications/" + id, KoalaRequestType.DELETE);
    }
}
