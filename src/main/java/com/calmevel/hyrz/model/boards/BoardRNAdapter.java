/*
 * Backs the board topic list with a flat list of cards, each topic a BoardCard followed by a
 * SliderCard divider, plus one footer row after the last card. addBoardsTopic resets on page 1 or
 * appends otherwise, skips topic ids it has seen, and derives nextPage from whether the page came
 * back full. The fragment reads and writes list, hasMore and nextPage directly and drives the
 * footer animation through updateLoadStatus. The footer's position is derived in getItemViewType
 * from getItemCount, so list indexes and adapter positions coincide.
 */
package com.calmevel.hyrz.model.boards;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.OnRvItemClickListener;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.BoardViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.model.viewholder.SliderViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.BoardCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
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

public class BoardRNAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Set of topic ids already shown, keyed and valued by the id; it suppresses duplicates across
     * pages and is cleared on reset.
     */
    private Map<String, String> map;
    private OnRvItemClickListener listener;
    public List<BaseCard> list;
    private Context context;
    /**
     * Server time from the response's Date header, used as "now" when formatting how old each
     * topic is.
     */
    private Date date;
    /**
     * "true" or "false" from the response meta; the fragment sets it to "false" while a load-more
     * is pending.
     */
    public String hasMore;
    public int currentPage;
    public int nextPage;
    /**
     * Starts at 1, which matches neither constant, so the footer is neither started nor stopped
     * until updateLoadStatus is called.
     */
    private int status = 1;


    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;

    public BoardRNAdapter(OnRvItemClickListener itemOnClickListener, Context context) {
        this.listener = itemOnClickListener;
        this.list = new ArrayList<>();
        this.map = new HashMap<>();
        this.context = context;
    }

    public void addBoardsTopic(TopicsResponse response) {
        date = response.headers.getDate("Date");
        hasMore = response.meta.more;
        currentPage = Integer.valueOf(response.baseRequest.getParams().get("page"));
        // Page 1 (or lower) replaces the content, which is how pull-to-refresh clears older rows.
        if (currentPage <= 1) {
            list.clear();
            map.clear();
        }
        // Example with per_page 10: page 2 returning 10 topics gives nextPage 3, returning 7 gives
        // nextPage 0.
        if (response.topics.size() == Integer.valueOf(response.baseRequest.getParams().get("per_page"))) {
            nextPage = ++currentPage;
        } else {
            nextPage = 0;
        }
        for (Topic topic : response.topics) {
            // A repeated topic skips both its card and its divider, so the card-then-divider
            // pairing holds.
            if (!map.containsKey(topic.id)) {
                map.put(topic.id, topic.id);
                list.add(new BoardCard(topic, 0));
                list.add(new SliderCard(DisplayMetricsTools.dp2px(8), R.color.activity_bg));
            }
        }

        // A full rebind is used because a reset can shrink the list as well as grow it.
        this.notifyDataSetChanged();
    }
    /**
     * Inserts the topic and its divider at the top and notifies both rows.
     */
    public void addOneTopic(Topic topic){
        // The divider goes in first, so after the card is inserted at 0 the card is at 0 and the
        // divider at 1. The id is not added to the seen-id map.
        list.add(0,new SliderCard(DisplayMetricsTools.dp2px(8), R.color.activity_bg));
        list.add(0,new BoardCard(topic, 0));
        notifyItemRangeInserted(0, 2);
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        // A view type outside these three cases returns a null holder.
        switch (viewType) {
            case BaseCard.VIEW_TYPE_BOARD://帖子
                viewHolder = new BoardViewHolder(LayoutInflater.from(context).inflate(R.layout.board_viewholder, parent, false));
                // The card is read from the view tag set in onBindViewHolder, so a recycled view
                // reports the card it currently shows.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onBoardCardClick((BoardCard) v.getTag(R.id.icc_rv_click_id));
                    }
                });
                break;
            case BaseCard.VIEW_TYPE_SLIDER://分隔条
                viewHolder = new SliderViewHolder(LayoutInflater.from(context).inflate(R.layout.slider_viewholder, parent, false));
                break;
            case BaseCard.TYPE_FOOTER://底部加载
                viewHolder = new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Holders that have a divider view take its height and color from the card; a height of 0
        // hides it.
        if (holder.slider != null) {
            if (list.get(position).dividerHeight == 0) {
                holder.slider.setVisibility(View.GONE);
            } else {//有sliderview，则设计高度和颜色
                ViewGroup.LayoutParams lp = holder.slider.getLayoutParams();
                lp.height = list.get(position).dividerHeight;
                holder.slider.setBackgroundColor(list.get(position).dividerColor);
                holder.slider.setLayoutParams(lp);
                holder.slider.setVisibility(View.VISIBLE);
            }
        }
        if (holder.sliderTop != null) {
            if (list.get(position).dividerHeight == 0) {
                holder.sliderTop.setVisibility(View.GONE);
            } else {//有sliderview，则设计高度和颜色
                ViewGroup.LayoutParams lp = holder.sliderTop.getLayoutParams();
                lp.height = list.get(position).dividerHeight;
                holder.sliderTop.setBackgroundColor(list.get(position).dividerColor);
                holder.sliderTop.setLayoutParams(lp);
                holder.sliderTop.setVisibility(View.VISIBLE);
            }
        }
        if (holder instanceof BoardViewHolder) {
            BoardCard boardCard = (BoardCard) list.get(position);
            holder.itemView.setTag(R.id.icc_rv_click_id, boardCard);
            ((BoardViewHolder) holder).title.setText(boardCard.topic.title);
            ((BoardViewHolder) holder).comment.setText(String.format(MainApplication.getApp().getString(R.string.num_comment), boardCard.topic.replies_count));
            ((BoardViewHolder) holder).author.setText(boardCard.topic.user.username);
            ((BoardViewHolder) holder).time.setText(StringUtils.compTime(date, SystemUtils.getTime(Double.valueOf(boardCard.topic.ts))));
        } else if (holder instanceof SliderViewHolder) {
            ViewGroup.LayoutParams lp = ((SliderViewHolder) holder).sliderView.getLayoutParams();
            lp.height = list.get(position).dividerHeight;
            ((SliderViewHolder) holder).sliderView.setBackgroundColor(list.get(position).dividerColor);
            ((SliderViewHolder) holder).sliderView.setLayoutParams(lp);
        }
        if (holder instanceof FooterViewHolder) {
            // Only the footer row reacts to status: LOAD_MORE starts its animation and LOAD_END
            // stops it.
            switch (status) {
                case LOAD_MORE://加载更多
                    ((FooterViewHolder) holder).startAnim();
                    break;
                case LOAD_END://加载结束
                    ((FooterViewHolder) holder).stopAnim();
                    break;
            }
        }

    }

    @Override
    public int getItemCount() {
        // The extra row is the footer; for example 3 topics give 6 card rows plus the footer, 7 in
        // all.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer and never indexes into the list.
        return (position + 1) == getItemCount() ? BaseCard.TYPE_FOOTER : list.get(position).type;
    }

    public void updateLoadStatus(int status) {
        this.status = status;
        // Rebinds everything so the footer picks up the new status.
        notifyDataSetChanged();
    }
}
