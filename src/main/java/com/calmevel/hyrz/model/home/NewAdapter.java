/*
 * Feeds a RecyclerView a list of topic cards, each followed by an 8dp divider card, plus one
 * trailing footer row. setTopics either restarts or extends the list for each page, skips topics
 * already seen by id, and records the server Date header so each row's time is shown relative to
 * it. Cards carry their own view type, which onCreateViewHolder maps to a topic, divider or footer
 * holder. Tapping a topic row opens TopicDetailActivity using the card stored as the row's tag,
 * and updateLoadStatus drives the footer's loading animation.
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

public class NewAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    public List<BaseCard> list;
    private Date date;
    private Context context;
    /**
     * Ids of topics already added, stored as both key and value, so duplicates across pages can be
     * dropped.
     */
    private Map<String,String> map;
    /**
     * Footer state as set by updateLoadStatus. The initial 1 matches neither constant, so the
     * footer starts untouched.
     */
    private int status = 1;
    //判断已经到底,请求下一页
    public String hasMore;
    //当前页
    public int currentPage;
    //下一页
    public int nextPage;

    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;

    public NewAdapter(Context c) {
        super();
        list = new ArrayList<>();
        map = new HashMap<>();
        context = c;
    }

    public void setTopics(TopicsResponse response) {
        // page and per_page are read back from the request's parameters and must be numeric
        // strings.
        currentPage = Integer.valueOf(response.baseRequest.getParams().get("page"));
        // A first-page response clears both the cards and the seen-id map, so a refresh starts
        // clean.
        if(currentPage <= 1) {
            list.clear();
            map.clear();
        }
        // A full page means another may exist. Page 1 with per_page 10 and 10 topics sets
        // currentPage and nextPage to 2. Fewer topics set nextPage to 0 and leave currentPage as
        // it was sent.
        if(response.topics.size() == Integer.valueOf(response.baseRequest.getParams().get("per_page")))
            nextPage = ++currentPage;
        else nextPage = 0;
        // Server time taken from the response headers; the bind step measures topic age against it
        // rather than against the device clock.
        date = response.headers.getDate("Date");
        hasMore = response.meta.more;
        for (Topic t : response.topics) {
            // nextPage is 2 only after a full page 1. In that case topics are added without a
            // duplicate check and only recorded, while other pages, a short page 2 included, skip
            // any id already in the map.
            if (nextPage == 2) {
                map.put(t.id,t.id);
                list.add(new TopicCard(t));
                // Each topic card is followed by a divider card 8dp high in the activity
                // background colour.
                list.add(new SliderCard(DisplayMetricsTools.dp2px(8), R.color.activity_bg));
            } else {
                if (map.get(t.id) == null) {
                    map.put(t.id,t.id);
                    list.add(new TopicCard(t));
                    list.add(new SliderCard(DisplayMetricsTools.dp2px(8), R.color.activity_bg));
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            // View types come from each card's type: 100 builds a divider holder, 1 a topic holder
            // and -1 the footer. Any other value returns null.
            case BaseCard.VIEW_TYPE_SLIDER:
                holder = new SliderViewHolder(LayoutInflater.from(context).inflate(R.layout.slider_viewholder, parent, false));
                break;
            case BaseCard.VIEW_TYPE_TOPIC:
                holder = new TopicViewHolder(LayoutInflater.from(context).inflate(R.layout.topic_viewholder, parent, false));
                // The listener is attached once per created holder and reads the current card from
                // the row's tag, so it stays correct when the holder is rebound to another topic.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TopicCard t = (TopicCard) v.getTag(R.id.icc_rv_click_id);
                        Intent intent = new Intent();
                        intent.setClass(context, TopicDetailActivity.class);
                        intent.putExtra("intent_toolbar_titile", t.topic.board.name);
                        intent.putExtra("intent_topic_id", t.topic.id);
                        intent.putExtra("intent_board_id",t.topic.board.id);
                        context.startActivity(intent);
                    }
                });
                break;
            case BaseCard.TYPE_FOOTER:
                holder = new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {

        // Holders that expose divider views take height and colour from the card, and a height of
        // 0 hides the view.
        if (holder.slider != null) {
            if (list.get(position).dividerHeight == 0)
                holder.slider.setVisibility(View.GONE);
            else {
                ViewGroup.LayoutParams lp = holder.slider.getLayoutParams();
                lp.height = list.get(position).dividerHeight;
                holder.slider.setBackgroundColor(list.get(position).dividerColor);
                holder.slider.setLayoutParams(lp);
                holder.slider.setVisibility(View.VISIBLE);
            }
        }

        if (holder.sliderTop != null) {
            if (list.get(position).dividerHeight == 0)
                holder.sliderTop.setVisibility(View.GONE);
            else {
                ViewGroup.LayoutParams lp = holder.sliderTop.getLayoutParams();
                lp.height = list.get(position).dividerHeight;
                holder.sliderTop.setBackgroundColor(list.get(position).dividerColor);
                holder.sliderTop.setLayoutParams(lp);
                holder.sliderTop.setVisibility(View.VISIBLE);
            }
        }

        if (holder instanceof TopicViewHolder) {
            // The time text compares the server date with the topic's ts parsed as a double, so ts
            // must be numeric.
            TopicCard topic = (TopicCard) list.get(position);
            ((TopicViewHolder) holder).time.setText(StringUtils.compTime(date, SystemUtils.getTime(Double.valueOf(topic.topic.ts))));
            ((TopicViewHolder) holder).title.setText(topic.topic.title);
            ((TopicViewHolder) holder).author.setText(topic.topic.user.username);
            ((TopicViewHolder) holder).board.setText(topic.topic.board.name);
            ((TopicViewHolder) holder).comment.setText(String.format(MainApplication.getApp().getString(R.string.num_comment), topic.topic.replies_count));
            // Without an attachment, the image is hidden and the minimum height is dropped to 0 so
            // the row shrinks.
            if (!StringUtils.isEmpty(topic.topic.attachment_url)) {
                ((TopicViewHolder) holder).img.setImageURI(topic.topic.attachment_url);
                ((TopicViewHolder) holder).img.setVisibility(View.VISIBLE);
            } else {
                ((TopicViewHolder) holder).img.setVisibility(View.GONE);
                ((TopicViewHolder) holder).min_layout.setMinimumHeight(0);
            }
            // Stores the card for the click listener attached in onCreateViewHolder.
            holder.itemView.setTag(R.id.icc_rv_click_id, topic);
        } else if (holder instanceof SliderViewHolder) {
            // Divider rows size and colour themselves from the card; cards added by setTopics are
            // 8dp high in activity_bg.
            ViewGroup.LayoutParams lp = ((SliderViewHolder) holder).sliderView.getLayoutParams();
            lp.height = list.get(position).dividerHeight;
            ((SliderViewHolder) holder).sliderView.setBackgroundColor(list.get(position).dividerColor);
            ((SliderViewHolder) holder).sliderView.setLayoutParams(lp);
        }

        if (holder instanceof FooterViewHolder) {
            FooterViewHolder f = (FooterViewHolder) holder;
            switch (status) {
                case LOAD_MORE:
                    f.startAnim();
                    break;
                case LOAD_END:
                    f.stopAnim();
                    break;
            }
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
    }

    @Override
    public int getItemCount() {
        // The one extra position is the footer, so even an empty list shows one row.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position reports -1, the footer; every other position reports its card's own
        // type.
        return (position + 1 == getItemCount()) ? BaseCard.TYPE_FOOTER : list.get(position).type;
    }

    /**
     * Rebinds every row so the footer picks up the new state.
     */
    public void updateLoadStatus(int status) {
        this.status = status;
        notifyDataSetChanged();
    }
}
