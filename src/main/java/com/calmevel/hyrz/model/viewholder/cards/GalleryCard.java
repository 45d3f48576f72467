/*
 * Card carrying the banner response for the carousel, typed VIEW_TYPE_GALLERY and left with the
 * base zero divider.
 */
package com.calmevel.hyrz.model.viewholder.cards;

import com.calmevel.hyrz.network.response.BannerResponse;

public class GalleryCard extends BaseCard {
    //轮播图的数据
    public BannerResponse bannerResponse;
    public GalleryCard(BannerResponse bannerResponse) {
        super();
        this.type=VIEW_TYPE_GALLERY;
        this.bannerResponse=bannerResponse;
    }
}
