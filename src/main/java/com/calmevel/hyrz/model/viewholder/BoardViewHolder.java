/*
 * Holds a board list row's comment, title, author and time text views, looked up once when the
 * holder is built.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;

public class BoardViewHolder extends BaseViewHolder{
    public MyTextView comment;
    public MyTextView title;
    public MyTextView author;
    public MyTextView time;
    public View item_slide;
    public View item_slider_top;

    public BoardViewHolder(View itemView) {
        super(itemView);
        comment = (MyTextView)itemView.findViewById(R.id.board_item_comment);
        title = (MyTextView)itemView.findViewById(R.id.board_item_title);
        author = (MyTextView)itemView.findViewById(R.id.board_item_author);
        // The time view reuses the id from the search topic layout.
        time = (MyTextView)itemView.findViewById(R.id.search_topic_publish_time);
        // These repeat the base class's slider and slider-top lookups under separate field names.
        item_slide = itemView.findViewById(R.id.item_slider);
        item_slider_top = itemView.findViewById(R.id.item_slider_top);
    }
}
