/*
 * Holds a draft row's board name, title and time, reusing the ids of the board row.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;

public class DraftViewHolder extends BaseViewHolder{
    public MyTextView boardName;
    public MyTextView title;
    public MyTextView time;
    public DraftViewHolder(View itemView) {
        super(itemView);
        // boardName is bound to the board_item_comment view, the id BoardViewHolder uses for its
        // comment text.
        boardName = (MyTextView)itemView.findViewById(R.id.board_item_comment);
        title = (MyTextView)itemView.findViewById(R.id.board_item_title);
        time = (MyTextView)itemView.findViewById(R.id.search_topic_publish_time);
    }
}
