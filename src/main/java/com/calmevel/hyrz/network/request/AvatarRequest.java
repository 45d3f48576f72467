/*
 * PATCH request to the host's /v1/user/set_avatar path, with no parameters preset by the
 * constructor.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class AvatarRequest extends BaseRequest {
    public AvatarRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/set_avatar", KoalaRequestType.PATCH);
    }
}
