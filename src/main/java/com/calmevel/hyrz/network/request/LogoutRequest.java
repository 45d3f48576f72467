/*
 * DELETE request to the host's /v1/logout path; the constructor leaves the public type field at
 * its default of 0.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class LogoutRequest extends BaseRequest {
    public int type;

    public LogoutRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/logout", KoalaRequestType.DELETE);
    }
}
