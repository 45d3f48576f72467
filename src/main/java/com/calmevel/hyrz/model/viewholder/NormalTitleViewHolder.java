/*
 * Plain title row with a text view and an image view.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;

public class NormalTitleViewHolder extends BaseViewHolder{
    public MyTextView title;
    /**
     * This slider field hides the inherited one; both end up referring to the item_slider view.
     */
    public View slider;
    public ImageView titleImg;

    public NormalTitleViewHolder(View itemView) {
        super(itemView);
        title = (MyTextView)itemView.findViewById(R.id.normal_title_item_title);
        slider = itemView.findViewById(R.id.item_slider);
        titleImg = (ImageView)itemView.findViewById(R.id.normal_title_item_img);
    }
}
