/*
 * Adapter for a paged topic list. setTopics turns each page of a TopicsResponse into a topic card
 * plus an 8dp spacer card, and records shown topic ids so repeats on later pages are dropped. One
 * footer row always follows the cards, and its loading animation follows the status set through
 * updateLoadStatus. Relative times are measured against the server Date header of the latest
 * response. Clicking a topic row opens its detail, using the card stored as a view tag at bind
 * time. The fragment reads nextPage and hasMore to decide whether to load the next page, and which
 * one.
 */
package com.calmevel.hyrz.model.home;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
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

public class ReplyAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Footer states for updateLoadStatus: LOAD_MORE starts the footer animation and LOAD_END stops
     * it.
     */
    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;

    private Context context;
    private Date date;
    /**
     * Starts at 1, which matches neither state, so the footer animation is left alone until
     * updateLoadStatus is first called.
     */
    private int status = 1;

    /**
     * View type of the trailing footer row; getItemViewType returns it for the last position.
     */
    private static final int TYPE_FOOTER = -1;

    public List<BaseCard> list = new ArrayList<>();
    // topic ids already shown, used to skip duplicates across pages
    private Map<String, String> map = new HashMap<>();
    /**
     * Page number of the latest response; after a full page it is raised to equal nextPage.
     */
    public int currentPage;
    /**
     * Page to request next, or 0 when the last page came back short.
     */
    public int nextPage;
    /**
     * Copied from the response's meta.more. The fragment compares it with "true" and sets it to
     * "false" while the next page loads.
     */
    public String hasMore;

    public ReplyAdapter(Context context) {
        this.context = context;
    }

    public void setTopics(TopicsResponse response) {
        // Page number and page size are read back from the request that produced this response,
        // not from the response body.
        currentPage = Integer.valueOf(response.baseRequest.getParams().get("page"));
        // Page 1 or lower replaces the feed, clearing both the cards and the seen ids.
        if (currentPage <= 1) {
            list.clear();
            map.clear();
        }
        // A full page means more may follow. Example: page 1 with per_page 10 and 10 topics gives
        // currentPage = nextPage = 2; with 7 topics nextPage is 0.
        if (response.topics.size() == Integer.valueOf(response.baseRequest.getParams().get("per_page"))) {
            nextPage = ++currentPage;
        } else {
            nextPage = 0;
        }
        // Server time of this response, used as "now" when each topic's relative time is shown.
        date = response.headers.getDate("Date");

        hasMore = response.meta.more;
        for (Topic topic : response.topics) {
            // nextPage is 2 only after a full page 1; every later page skips ids already shown
            if (nextPage == 2) {
                map.put(topic.id, topic.id);
                TopicCard card = new TopicCard(topic);
                list.add(card);
                // Each topic adds two entries, so list indexes run topic, spacer, topic, spacer.
                SliderCard small = new SliderCard(DisplayMetricsTools.dp2px(8), R.color.activity_bg);
                list.add(small);

            } else {
                if (map.get(topic.id) == null) {
                    map.put(topic.id, topic.id);
                    TopicCard card = new TopicCard(topic);
                    list.add(card);
                    SliderCard small = new SliderCard(DisplayMetricsTools.dp2px(8), R.color.activity_bg);
                    list.add(small);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case BaseCard.VIEW_TYPE_SLIDER:
                // Spacer rows need no click handling, so the holder is returned at once.
                return new SliderViewHolder(LayoutInflater.from(context).inflate(R.layout.slider_viewholder, parent, false));
            case BaseCard.VIEW_TYPE_TOPIC:
                holder = new TopicViewHolder(LayoutInflater.from(context).inflate(R.layout.topic_viewholder, parent, false));
                ((TopicViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TopicCard card = (TopicCard) view.getTag(R.id.icc_rv_click_id);
                        Intent intent = new Intent();
                        intent.setClass(context, TopicDetailActivity.class);
                        intent.putExtra("intent_toolbar_titile", card.topic.board.name);
                        intent.putExtra("intent_topic_id", card.topic.id);
                        intent.putExtra("intent_board_id", card.topic.board.id);
                        context.startActivity(intent);
                    }
                });
                break;
            case TYPE_FOOTER:
                holder = new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
                break;
        }
        // A view type with no case here returns a null holder.
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Holders with divider views show them at the card's dividerHeight and color, or hide them
        // when the height is 0; slider and sliderTop take the same card values.
        if (holder.slider != null) {
            if (list.get(position).dividerHeight == 0) {
                holder.slider.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams params = holder.slider.getLayoutParams();
                params.height = list.get(position).dividerHeight;
                holder.slider.setBackgroundColor(list.get(position).dividerColor);
                holder.slider.setLayoutParams(params);
                holder.slider.setVisibility(View.VISIBLE);
            }

        } if(null != holder.sliderTop) {
            if (list.get(position).dividerHeight == 0) {
                holder.sliderTop.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams params = holder.sliderTop.getLayoutParams();
                params.height = list.get(position).dividerHeight;
                holder.sliderTop.setBackgroundColor(list.get(position).dividerColor);
                holder.sliderTop.setLayoutParams(params);
                holder.sliderTop.setVisibility(View.VISIBLE);
            }
        }
        if (holder instanceof TopicViewHolder) {
            TopicCard card = (TopicCard) list.get(position);
            ((TopicViewHolder) holder).time.setText(StringUtils.compTime(date, SystemUtils.getTime(Double.valueOf(card.topic.ts))));
            ((TopicViewHolder) holder).title.setText(card.topic.title);
            ((TopicViewHolder) holder).author.setText(card.topic.user.username);
            ((TopicViewHolder) holder).board.setText(card.topic.board.name);
            ((TopicViewHolder) holder).comment.setText(String.format(MainApplication.getApp().getString(R.string.num_comment), card.topic.replies_count));
            ((TopicViewHolder) holder).img.setVisibility(View.GONE);
            ((TopicViewHolder) holder).itemView.setTag(R.id.icc_rv_click_id, card);
            ((TopicViewHolder) holder).min_layout.setMinimumHeight(0);

        } else if (holder instanceof SliderViewHolder) {
            ViewGroup.LayoutParams params = ((SliderViewHolder) holder).sliderView.getLayoutParams();
            params.height = list.get(position).dividerHeight;
            ((SliderViewHolder) holder).sliderView.setBackgroundColor(list.get(position).dividerColor);
            ((SliderViewHolder) holder).sliderView.setLayoutParams(params);
        }

        if (holder instanceof FooterViewHolder) {
            switch (status) {
                case LOAD_MORE:
                    ((FooterViewHolder) holder).startAnim();
                    break;
                case LOAD_END:
                    ((FooterViewHolder) holder).stopAnim();
                    break;
            }
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {

    }

    @Override
    public int getItemCount() {
        // One more than the number of cards, for the footer, so an empty list still shows the
        // footer.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer; every other position takes the type stored on
        // its card.
        return (position + 1 == getItemCount()) ? TYPE_FOOTER : list.get(position).type;
    }

    public void updateLoadStatus(int status) {
        this.status = status;
        // A full rebind makes the footer pick up the new status in onBindViewHolder.
        notifyDataSetChanged();
    }
}
