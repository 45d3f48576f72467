/*
 * GET request for the host's user typeahead search path, built on the configured host with no
 * preset parameters.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class AtUserRequest extends BaseRequest{

    public AtUserRequest() {
        super(NetworkConstants.getInstance().getHost()+ "/v1/search/users/typeahead", KoalaRequestType.GET);
    }
}
