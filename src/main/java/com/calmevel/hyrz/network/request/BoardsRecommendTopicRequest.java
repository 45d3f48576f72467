/*
 * GET request for the host's /v1/boards/topics path, with no board id; maxStale is 28 × 24 × 60 ×
 * 60 = 2,419,200 seconds.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class BoardsRecommendTopicRequest extends BaseRequest {

    public BoardsRecommendTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/boards"
                + "/topics", KoalaRequestType.GET);
        this.maxStale = 28 * 24 * 60 * 60;//停留28天
    }
}
