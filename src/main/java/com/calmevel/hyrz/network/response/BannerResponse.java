/*
 * Carries a banner list that starts empty rather than null when the object is constructed.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Banner;

import java.util.ArrayList;
import java.util.List;

public class BannerResponse extends BaseResponse {

    public List<Banner> banners = new ArrayList<>();

}
