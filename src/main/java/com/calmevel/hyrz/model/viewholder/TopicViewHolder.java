/*
 * Topic list row with title, author, board, time, image and comment views, a break view and an
 * inner layout. All are found by id when the holder is built.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;
import android.widget.RelativeLayout;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class TopicViewHolder extends BaseViewHolder{
    public MyTextView title;
    public MyTextView author;
    public MyTextView board;
    public MyTextView time;
    public SimpleDraweeView img;
    public MyTextView comment;
    public View view_break;
    public RelativeLayout min_layout;

    public TopicViewHolder(View itemView) {
        super(itemView);
        title = (MyTextView)itemView.findViewById(R.id.topic_cell_title);
        author = (MyTextView)itemView.findViewById(R.id.topic_cell_author);
        board = (MyTextView)itemView.findViewById(R.id.topic_cell_board);
        time = (MyTextView)itemView.findViewById(R.id.topic_cell_time);
        img = (SimpleDraweeView)itemView.findViewById(R.id.topic_cell_img);
        comment = (MyTextView)itemView.findViewById(R.id.topic_cell_comment);
        view_break = itemView.findViewById(R.id.view_break);
        min_layout = (RelativeLayout) itemView.findViewById(R.id.min_layout);
        // The minimum height is the pixel value dp2px returns for 70. It is set at construction,
        // so the inner layout cannot shrink below it whatever content the row gets.
        min_layout.setMinimumHeight(DisplayMetricsTools.dp2px(70));
    }
}
