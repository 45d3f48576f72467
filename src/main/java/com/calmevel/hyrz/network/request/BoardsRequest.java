/*
 * GET request for the host's /v1/boards list, with maxStale set to 2,419,200 seconds (28 days).
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class BoardsRequest extends BaseRequest {

    public BoardsRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/boards", KoalaRequestType.GET);
        this.maxStale = 28 * 24 * 60 * 60;//停留28天
    }
}
