/*
 * Row holder that exposes the RecyclerGallery inside a gallery item layout, found by id at
 * construction.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.RecyclerGallery;

public class GalleryViewHolder extends BaseViewHolder{
    public RecyclerGallery gallery;

    public GalleryViewHolder(View itemView) {
        super(itemView);
        gallery = (RecyclerGallery)itemView.findViewById(R.id.gallery_item_gallery);
    }
}
