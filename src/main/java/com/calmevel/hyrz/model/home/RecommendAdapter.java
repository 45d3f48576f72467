/*
 * Builds the recommend feed as a flat list of BaseCard objects, each carrying its own view type,
 * and shows them in a RecyclerView. Callers fill the list in display order through addBanner,
 * addTopics, addSpecialTopics and addBoardsTopic. All of these append except addBanner, which
 * always keeps the gallery at position 0, and clear empties the list while keeping that gallery.
 * onCreateViewHolder maps each type to a holder and attaches click handlers that read the bound
 * card back from the item view's tag, which onBindViewHolder sets. Relative post times are
 * measured against date, taken from the last banner response.
 */
package com.calmevel.hyrz.model.home;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.OnRvItemClickListener;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.BoardViewHolder;
import com.calmevel.hyrz.model.viewholder.GalleryViewHolder;
import com.calmevel.hyrz.model.viewholder.NormalTitleViewHolder;
import com.calmevel.hyrz.model.viewholder.SliderViewHolder;
import com.calmevel.hyrz.model.viewholder.SpecialTopicViewHolder;
import com.calmevel.hyrz.model.viewholder.TopicViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.BoardCard;
import com.calmevel.hyrz.model.viewholder.cards.GalleryCard;
import com.calmevel.hyrz.model.viewholder.cards.NormalTitleCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.model.viewholder.cards.SpecialTopicCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.response.BannerResponse;
import com.calmevel.hyrz.network.response.BoardsRecommendTopicResponse;
import com.calmevel.hyrz.network.response.SpecialTopicsResponse;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.network.response.model.BoardTopic;
import com.calmevel.hyrz.network.response.model.SpecialTopic;
import com.calmevel.hyrz.network.response.model.Topic;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecommendAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private List<BaseCard> list;
    private OnRvItemClickListener listener;
    /**
     * Reference time for relative timestamps. It starts as device time and is replaced in
     * addBanner by the banner response's Date header.
     */
    private Date date;

    public RecommendAdapter(OnRvItemClickListener listener) {
        this.listener = listener;
        list = new ArrayList<>();
        date = new Date(System.currentTimeMillis());
    }

    /**
     * Removing from the last index down to 1 leaves only the first card. For example, [Gallery,
     * Title, Topic] becomes [Gallery] and stays, while [Title, Topic] becomes [Title], which is
     * then removed. No notify call is made here, so the RecyclerView only updates after a later
     * notify, such as the one in each add method.
     */
    public void clear(){
        // Keeps the first card when it is the gallery banner
        for (int i=list.size()-1;i>0;i--){
            BaseCard card = list.get(i);
            list.remove(card);
        }
        if (list.size() == 1 && !(list.get(0) instanceof GalleryCard)){
            list.remove(0);
        }
    }

    public void addBanner(BannerResponse banner){
        // Every banner load resets the reference time to that response's Date header.
        date = banner.headers.getDate("Date");
        // Each of the three cases leaves exactly one gallery at position 0. An empty list gets a
        // new one, an existing GalleryCard gets the new banner, and otherwise a new gallery is
        // inserted ahead of the other cards.
        if (list.size() == 0){
            list.add(new GalleryCard(banner));
        }else if (list.get(0) instanceof GalleryCard){
            ((GalleryCard)list.get(0)).bannerResponse = banner;
        }else{
            list.add(0,new GalleryCard(banner));
        }
        notifyDataSetChanged();
    }

    public void addTopics(TopicsResponse topics) {
        // Starts the section with a hot-topic title card whose id is "0". Each topic is then
        // paired with an 8dp SliderCard spacer in the activity background color, so n topics add
        // 2n+1 cards.
        list.add(new NormalTitleCard(MainApplication.getApp().getString(R.string.hot_topic),"0",DisplayMetricsTools.dp2px(1)));
        for (Topic topic : topics.topics) {
            list.add(new TopicCard(topic));
            list.add(new SliderCard(DisplayMetricsTools.dp2px(8),R.color.activity_bg));
        }
        notifyDataSetChanged();
    }

    /**
     * Adds one card holding the whole special-topics response, followed by a spacer.
     */
    public void addSpecialTopics(SpecialTopicsResponse special_topics){
        list.add(new SpecialTopicCard(special_topics));
        list.add(new SliderCard(DisplayMetricsTools.dp2px(8),R.color.activity_bg));
        notifyDataSetChanged();
    }

    /**
     * For each board, adds a title card with the board's name and id, its topics as BoardCards,
     * and one spacer after the board. Each topic's board id and name are set to the enclosing
     * board's values, which changes the response objects in place.
     */
    public void addBoardsTopic(BoardsRecommendTopicResponse boards) {
        for (BoardTopic topic : boards.boards) {
            list.add(new NormalTitleCard(topic.name, topic.id, DisplayMetricsTools.dp2px(1)));
            for (int i=0;i<topic.topics.size();i++){
                Topic temp = topic.topics.get(i);
                temp.board.id = topic.id;
                temp.board.name = topic.name;
                // The last topic of a board is built with the extra 0 argument; the others use the
                // one-argument constructor.
                if (i == topic.topics.size() -1){
                    list.add(new BoardCard(temp,0));
                }else{
                    list.add(new BoardCard(temp));
                }
            }
            list.add(new SliderCard(DisplayMetricsTools.dp2px(8),R.color.activity_bg));
        }
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        // View types: 1 topic, 2 title, 3 board, 4 gallery, 5 special topics, 100 spacer. Any
        // other type leaves holder null.
        switch (viewType){
            case BaseCard.VIEW_TYPE_TOPIC:
                holder = new TopicViewHolder(LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.topic_viewholder,parent,false));
                // The clicked card is read from the tag that onBindViewHolder stores under
                // R.id.icc_rv_click_id. One listener per holder therefore serves every position
                // the holder is later bound to, and a null listener makes clicks do nothing.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onTopicCardClick((TopicCard)view.getTag(R.id.icc_rv_click_id));
                    }
                });
                break;
            case BaseCard.VIEW_TYPE_NORMAL_TITLE:
                holder = new NormalTitleViewHolder(LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.normal_title_viewholder,parent,false));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onNormalTitleClick((NormalTitleCard)view.getTag(R.id.icc_rv_click_id));
                    }
                });
                break;
            case BaseCard.VIEW_TYPE_BOARD:
                holder = new BoardViewHolder(LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.board_viewholder,parent,false));
                holder.sliderTop = null;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onBoardCardClick((BoardCard)view.getTag(R.id.icc_rv_click_id));
                    }
                });
                break;
            case BaseCard.VIEW_TYPE_GALLERY:
                holder = new GalleryViewHolder(LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.gallery_viewholder,parent,false));
                ((GalleryViewHolder)holder).gallery.setListener(listener);
                break;
            case BaseCard.VIEW_TYPE_SPECIAL_TOPIC:
                holder = new SpecialTopicViewHolder(LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.special_topic_viewholder,parent,false));
                break;
            case BaseCard.VIEW_TYPE_SLIDER:
                holder = new SliderViewHolder(LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.slider_viewholder,parent,false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // A holder with a slider view hides it when the card's dividerHeight is 0; otherwise it
        // shows it in the card's dividerColor.
        if (holder.slider != null){
            if (list.get(position).dividerHeight == 0){
                holder.slider.setVisibility(View.GONE);
            }else{
                ViewGroup.LayoutParams lp = holder.slider.getLayoutParams();
                holder.slider.setBackgroundColor(list.get(position).dividerColor);
                holder.slider.setLayoutParams(lp);
                holder.slider.setVisibility(View.VISIBLE);
            }
        }
        if (holder instanceof NormalTitleViewHolder){
            NormalTitleCard card = (NormalTitleCard)list.get(position);
            ((NormalTitleViewHolder) holder).itemView.setTag(R.id.icc_rv_click_id,card);
            ((NormalTitleViewHolder) holder).title.setText(card.title);
            ViewGroup.LayoutParams lp = ((NormalTitleViewHolder) holder).itemView.getLayoutParams();
            // Title rows are forced to 48dp high and show a chevron tinted with the focus color
            // through SRC_ATOP.
            lp.height = DisplayMetricsTools.dp2px(48);
            ((NormalTitleViewHolder) holder).itemView.setLayoutParams(lp);
            Drawable drawable = MainApplication.getApp().getResources().getDrawable(R.mipmap.chevron_right);
            drawable.setColorFilter(MainApplication.getApp().getResources().getColor(R.color.focus), PorterDuff.Mode.SRC_ATOP);
            ((NormalTitleViewHolder) holder).titleImg.setImageDrawable(drawable);
        }else if (holder instanceof BoardViewHolder){
            // Board rows show the title, the comment count formatted into num_comment, the author,
            // and the time since the topic's ts. That time comes from ts parsed as a double,
            // converted by SystemUtils.getTime and compared with date.
            BoardCard boardCard = (BoardCard)list.get(position);
            ((BoardViewHolder) holder).itemView.setTag(R.id.icc_rv_click_id,boardCard);
            ((BoardViewHolder) holder).title.setText(boardCard.topic.title);
            ((BoardViewHolder) holder).comment.setText(String.format(MainApplication.getApp().getString(R.string.num_comment),boardCard.topic.replies_count));
            ((BoardViewHolder) holder).author.setText(boardCard.topic.user.username);
            ((BoardViewHolder) holder).time.setText(StringUtils.compTime(date,SystemUtils.getTime(Double.valueOf(boardCard.topic.ts))));
        }else if (holder instanceof GalleryViewHolder){
            ((GalleryViewHolder) holder).gallery.setData(((GalleryCard)list.get(position)).bannerResponse);
        }else if (holder instanceof SpecialTopicViewHolder){
            ((SpecialTopicViewHolder) holder).removeAll();
            // Holders are reused, so the previous bind's child views are removed first, just
            // above. Then one view per special topic is inflated; without the removal, each rebind
            // would stack duplicate items.
            SpecialTopicCard specialTopicCard = (SpecialTopicCard) list.get(position);
            for (int i=0;i<specialTopicCard.topicsResponse.special_topics.size();i++){
                SpecialTopic topics = specialTopicCard.topicsResponse.special_topics.get(i);
                View v = LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.topic_view,null);
                SimpleDraweeView iv = (SimpleDraweeView) v.findViewById(R.id.topic_view_img);
                iv.setImageURI(topics.image.url);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                // Every item gets a left margin and only the last also gets a right margin. With
                // three items, this puts one horizontal_margin at the left end, between each pair
                // and at the right end.
                lp.leftMargin = (int)MainApplication.getApp().getResources().getDimension(R.dimen.horizontal_margin);
                if (i == specialTopicCard.topicsResponse.special_topics.size()-1){
                    lp.rightMargin = (int)MainApplication.getApp().getResources().getDimension(R.dimen.horizontal_margin);
                }
                // The SpecialTopic itself is the tag that the click handler reads back.
                v.setTag(R.id.icc_rv_click_id,topics);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onSpecialTopicCardClick((SpecialTopic)view.getTag(R.id.icc_rv_click_id));
                    }
                });
                ((SpecialTopicViewHolder) holder).addView(v,lp);
            }
        }else if(holder instanceof TopicViewHolder){
            TopicCard topic = (TopicCard)list.get(position);
            ((TopicViewHolder) holder).itemView.setTag(R.id.icc_rv_click_id,topic);
            ((TopicViewHolder) holder).time.setText(StringUtils.compTime(date,SystemUtils.getTime(Double.valueOf(topic.topic.ts))));
            ((TopicViewHolder) holder).title.setText(topic.topic.title);
            ((TopicViewHolder) holder).author.setText(topic.topic.user.username);
            ((TopicViewHolder) holder).board.setText(topic.topic.board.name);
            ((TopicViewHolder) holder).comment.setText(String.format(MainApplication.getApp().getString(R.string.num_comment),topic.topic.replies_count));
            // Without an attachment_url, the image is hidden and min_layout's minimum height is
            // set to 0, so the row is no longer held at a minimum height.
            if (!StringUtils.isEmpty(topic.topic.attachment_url)){
                ((TopicViewHolder) holder).img.setImageURI(topic.topic.attachment_url);
                ((TopicViewHolder) holder).img.setVisibility(View.VISIBLE);
            }else{
                ((TopicViewHolder) holder).img.setVisibility(View.GONE);
                ((TopicViewHolder) holder).min_layout.setMinimumHeight(0);
            }
        }else if (holder instanceof SliderViewHolder){
            // Spacer height comes straight from the card's dividerHeight in pixels, for example
            // the dp2px(8) spacers added by the add methods.
            ViewGroup.LayoutParams lp = ((SliderViewHolder)holder).sliderView.getLayoutParams();
            lp.height = list.get(position).dividerHeight;
            ((SliderViewHolder)holder).sliderView.setLayoutParams(lp);
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        // Recycled gallery holders call gallery.clear(); setData in onBindViewHolder refills them
        // on the next bind.
        if (holder instanceof GalleryViewHolder){
            ((GalleryViewHolder) holder).gallery.clear();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The card's own type field chooses the holder in onCreateViewHolder, so a new card type
        // needs a matching case there.
        return list.get(position).type;
    }


}
