/*
 * GET request for banners of the given queryType, which is appended unencoded as the last path
 * segment; maxStale is 2,419,200 seconds, or 28 days.
 */
package com.calmevel.hyrz.network.request;

import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;

public class BannerRequest extends BaseRequest {

    public BannerRequest(String queryType) {
        super(NetworkConstants.getInstance().getHost() + "/v1/banners/" + queryType, KoalaRequestType.GET);
        this.maxStale = 28 * 24 * 60 * 60;//停留28天
    }
}
