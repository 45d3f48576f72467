/*
 * GET request for the host's /v1/user/favorited_topics path, with maxStale set to 28 days, or
 * 2,419,200 seconds.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class FavTopicRequest extends BaseRequest {

    public FavTopicRequest() {
        super(NetworkConstants.getInstance().getHost() + "/v1/user/favorited_topics", KoalaRequestType.GET);
        this.maxStale = 28 * 24 * 60 * 60;//停留28天
    }

}
