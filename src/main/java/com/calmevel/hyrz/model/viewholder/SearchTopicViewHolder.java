/*
 * Search-result row for a topic, holding the title, content, comment and publish-time text views.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;

public class SearchTopicViewHolder extends BaseViewHolder{
    public MyTextView search_topic_title;
    public MyTextView search_topic_content;
    public MyTextView search_topic_comment;
    public MyTextView time;
    public SearchTopicViewHolder(View itemView) {
        super(itemView);
        search_topic_title = (MyTextView)itemView.findViewById(R.id.search_topic_title);
        search_topic_content = (MyTextView)itemView.findViewById(R.id.search_topic_content);
        search_topic_comment = (MyTextView)itemView.findViewById(R.id.search_topic_comment);
        // This time id is the same one the board and draft rows look up, so those layouts share
        // it.
        time = (MyTextView)itemView.findViewById(R.id.search_topic_publish_time);
    }
}
