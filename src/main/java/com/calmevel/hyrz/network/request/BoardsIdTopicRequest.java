/*
 * GET request for the topics of one board, with id inserted unencoded between /v1/boards/ and
 * /topics; maxStale is 28 days, or 2,419,200 seconds.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class BoardsIdTopicRequest extends BaseRequest {

    public BoardsIdTopicRequest(String id) {
        super(NetworkConstants.getInstance().getHost() + "/v1/boards/" + id
                + "/topics", KoalaRequestType.GET);
        this.maxStale = 28 * 24 * 60 * 60;//停留28天
    }
}
