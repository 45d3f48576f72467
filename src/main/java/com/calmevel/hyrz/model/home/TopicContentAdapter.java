/*
 * Feeds topic pages into a list where each topic card is followed by an 8dp spacer card, and one
 * footer row always comes last. addTopics resets on page 1 and works out the next page. It skips
 * topics whose ids were already added since the last reset, except for the topics of a full first
 * page. The server Date header from the latest response is kept as the reference time for each
 * topic's relative time. The footer animation follows the status set by updateLoadStatus.
 */
package com.calmevel.hyrz.model.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.OnRvItemClickListener;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.model.viewholder.SliderViewHolder;
import com.calmevel.hyrz.model.viewholder.TopicViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.network.response.model.Topic;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicContentAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private OnRvItemClickListener listener;
    /**
     * Alternates TopicCard and SliderCard, so n topics take 2n positions before the footer.
     */
    private List<BaseCard> list;
    /**
     * Used as a set of the topic ids added since the last page-1 reset. Each key maps to itself.
     */
    private Map<String,String> map;
    /**
     * The Date header of the most recent response. All relative times are measured against it
     * rather than the device clock.
     */
    private Date date;
    /**
     * Starts at 1, matching neither LOAD_MORE nor LOAD_END, so the footer animation is untouched
     * until updateLoadStatus is called.
     */
    private int status = 1;
    public String hasMore;
    public int nextPage;
    public int currentPage;
    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;
    private Context context;
    public TopicContentAdapter (OnRvItemClickListener itemOnClickListener,Context context){
        listener=itemOnClickListener;
        list=new ArrayList<>();
        map=new HashMap<>();
        this.context=context;
    }

    public void addTopics(TopicsResponse topicsResponse){
        date=topicsResponse.headers.getDate("Date");
        this.hasMore = topicsResponse.meta.more;
        this.currentPage = Integer.valueOf(topicsResponse.baseRequest.getParams().get("page"));
        // A first page starts over, clearing both the cards and the ids seen.
        if(this.currentPage <= 1) {
            this.list.clear();
            this.map.clear();
        }

        int perPage = Integer.valueOf(topicsResponse.baseRequest.getParams().get("per_page"));
        // For example, a request for page 1 with per_page 20 that returns 20 topics gives nextPage
        // 2. Returning 12 gives nextPage 0.
        if(topicsResponse.topics.size() == perPage) {
            this.nextPage = ++this.currentPage;
        } else {
            this.nextPage = 0;
        }

        for (Topic t:topicsResponse.topics){
            // nextPage is 2 only when a full page 1 was just loaded. Those topics are added without
            // checking for duplicates; later pages, a short page 2 included, skip ids already shown.
            if(this.nextPage == 2) {
                this.map.put(t.id, t.id);
                this.list.add(new TopicCard(t));
                // dp2px turns 8dp into pixels for the spacer height, and activity_bg supplies its
                // colour.
                this.list.add(new SliderCard(DisplayMetricsTools.dp2px(8.0F), R.color.activity_bg));
            } else if(this.map.get(t.id) == null) {
                this.map.put(t.id, t.id);
                this.list.add(new TopicCard(t));
                this.list.add(new SliderCard(DisplayMetricsTools.dp2px(8.0F), R.color.activity_bg));
            }
        }
        notifyDataSetChanged();
    }
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder=null;
        // 1: topic card, -1: footer, 100: slider
        switch (viewType){
            case BaseCard.VIEW_TYPE_TOPIC:{
                viewHolder =new TopicViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.topic_viewholder,parent,false));
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener!=null){
                            listener.onTopicCardClick((TopicCard)view.getTag(R.id.icc_rv_click_id));
                        }
                    }
                });
                break;
            }
            case BaseCard.TYPE_FOOTER:{
                viewHolder =new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer,parent,false));
                break;
            }
            // This is the last case, so falling out of the switch without a break has no effect.
            case BaseCard.VIEW_TYPE_SLIDER:{
                viewHolder =new SliderViewHolder(LayoutInflater.from(context).inflate(R.layout.slider_viewholder,parent,false));
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Any holder that has slider or sliderTop views takes their height and colour from the
        // card at its position. A card with a dividerHeight of 0 hides them instead.
        if (holder.slider!=null){
            if (list.get(position).dividerHeight==0){
                holder.slider.setVisibility(View.GONE);
            }else{
                ViewGroup.LayoutParams layoutParams=holder.slider.getLayoutParams();
                layoutParams.height=list.get(position).dividerHeight;
                holder.slider.setBackgroundColor(list.get(position).dividerColor);
                holder.slider.setLayoutParams(layoutParams);
                holder.slider.setVisibility(View.VISIBLE);
            }
        }
        if (holder.sliderTop!=null){
            if (list.get(position).dividerHeight==0){
                holder.sliderTop.setVisibility(View.GONE);
            }else{
                ViewGroup.LayoutParams layoutParams=holder.sliderTop.getLayoutParams();
                layoutParams.height=list.get(position).dividerHeight;
                holder.sliderTop.setBackgroundColor(list.get(position).dividerColor);
                holder.sliderTop.setLayoutParams(layoutParams);
                holder.sliderTop.setVisibility(View.VISIBLE);
            }
        }
        if (holder instanceof TopicViewHolder){
            TopicCard topicCard=(TopicCard)list.get(position);
            ((TopicViewHolder)holder).itemView.setTag(R.id.icc_rv_click_id,topicCard);
            ((TopicViewHolder)holder).time.setText(StringUtils.compTime(date,SystemUtils.getTime(Double.valueOf(topicCard.topic.ts))));
            ((TopicViewHolder)holder).title.setText(topicCard.topic.title);
            ((TopicViewHolder)holder).author.setText(topicCard.topic.user.username);
            ((TopicViewHolder)holder).board.setText(topicCard.topic.board.name);
            ((TopicViewHolder)holder).comment.setText(String.format(MainApplication.getApp().getString(R.string.num_comment),topicCard.topic.replies_count));
            // A topic without an attachment hides the image and sets the minimum height of
            // min_layout to 0.
            if (!StringUtils.isEmpty(topicCard.topic.attachment_url)){
                ((TopicViewHolder)holder).img.setImageURI(topicCard.topic.attachment_url);
                ((TopicViewHolder)holder).img.setVisibility(View.VISIBLE);
            }else{
                ((TopicViewHolder)holder).img.setVisibility(View.GONE);
                ((TopicViewHolder)holder).min_layout.setMinimumHeight(0);
            }
        }else if (holder instanceof SliderViewHolder){
            // Spacer rows take the height and colour stored on their SliderCard, for example 8dp
            // in activity_bg.
            ViewGroup.LayoutParams layoutParams=((SliderViewHolder)holder).sliderView.getLayoutParams();
            layoutParams.height=list.get(position).dividerHeight;
            ((SliderViewHolder)holder).sliderView.setBackgroundColor(list.get(position).dividerColor);
            ((SliderViewHolder)holder).sliderView.setLayoutParams(layoutParams);
        }
        if (holder instanceof FooterViewHolder){
            FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
            switch(this.status) {
                case LOAD_MORE:
                    footerViewHolder.startAnim();
                    break;
                case LOAD_END:
                    footerViewHolder.stopAnim();
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is always the footer. Every other row uses its card's own type, so topic
        // and spacer cards get their matching holders.
        return position+1==getItemCount()?BaseCard.TYPE_FOOTER:list.get(position).type;
    }

    public void updateLoadStatus(int status) {
        this.status = status;
        // Rebinds every row so the footer picks up the new status.
        this.notifyDataSetChanged();
    }
}
