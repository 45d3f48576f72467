/*
 * Turns topic search results into rows: each topic card is followed by an 8 dp divider card, and
 * one footer row always comes last. setTopics adds a page of results, clearing the list when the
 * page number is 1 or less, and works out nextPage from whether the page came back full. Relative
 * times are measured against the server's Date header rather than the device clock. Tapping a
 * topic opens TopicDetailActivity using the card stored on the row during binding.
 * updateLoadStatus drives the footer's spinner.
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
import com.calmevel.hyrz.model.viewholder.SearchTopicViewHolder;
import com.calmevel.hyrz.model.viewholder.SliderViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.SearchTopicCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.network.response.SearchTopicResponse;
import com.calmevel.hyrz.network.response.model.SearchTopic;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchTopicAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private List<BaseCard> list = new ArrayList<>();
    private Context context;
    /**
     * Server time from the last response's Date header, used as "now" when formatting topic times.
     */
    private Date date;
    public int currentPage;
    public int nextPage;
    private String search_text;
    public String hasMore;
    /**
     * Starts at 1, which is neither LOAD_MORE nor LOAD_END, so the footer is left alone until
     * updateLoadStatus is called.
     */
    private int status = 1;

    public SearchTopicAdapter(Context context) {
        this.context = context;

    }

    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;

    public void setTopics(SearchTopicResponse results, String search_text) {
        date = results.headers.getDate("Date");
        hasMore = results.meta.more;
        // The page number is read back from the request that produced this response, so results
        // and paging stay matched.
        currentPage = Integer.valueOf(results.baseRequest.getParams().get("page"));
        if (currentPage <= 1) {
            list.clear();
        }
        // A full page means more may follow: with per_page 20, page 3 and 20 topics, currentPage
        // becomes 4 and nextPage is 4. With 15 topics, nextPage is 0.
        if (results.topics.size() == Integer.valueOf(results.baseRequest.getParams().get("per_page"))) {
            nextPage = ++currentPage;
        } else {
            nextPage = 0;
        }
        this.search_text = search_text;
        for (SearchTopic item : results.topics) {
            list.add(new SearchTopicCard(item));
            // Two rows per topic, so 5 topics add 10 rows, and with the footer the count is 11.
            list.add(new SliderCard(DisplayMetricsTools.dp2px(8), R.color.activity_bg));
        }
        notifyDataSetChanged();
    }


    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // search topic item
            case BaseCard.VIEW_TYPE_TOPIC:
                SearchTopicViewHolder holder = new SearchTopicViewHolder(LayoutInflater.from(context).inflate(R.layout.search_topic_item, parent, false));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The card was stored on the row under icc_rv_click_id in
                        // onBindViewHolder.
                        SearchTopicCard card = (SearchTopicCard) v.getTag(R.id.icc_rv_click_id);
                        Intent intent = new Intent();
                        intent.setClass(context, TopicDetailActivity.class);
                        intent.putExtra("intent_toolbar_titile", card.topic.title);
                        intent.putExtra("intent_topic_id", card.topic.id);
                        context.startActivity(intent);
                    }
                });
                return holder;
            // footer
            case BaseCard.TYPE_FOOTER:
                return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
            // divider
            case BaseCard.VIEW_TYPE_SLIDER:
                return new SliderViewHolder(LayoutInflater.from(context).inflate(R.layout.slider_viewholder, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Holders that expose a slider view take its height and color from the card; a height of 0
        // hides it.
        if (holder.slider != null) {
            if (list.get(position).dividerHeight == 0) {
                holder.slider.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams mParams = holder.slider.getLayoutParams();
                mParams.height = list.get(position).dividerHeight;
                holder.slider.setBackgroundColor(list.get(position).dividerColor);
                holder.slider.setLayoutParams(mParams);
                holder.slider.setVisibility(View.VISIBLE);
            }
        }

        if (holder.sliderTop != null) {
            if (list.get(position).dividerHeight == 0) {
                holder.sliderTop.setVisibility(View.GONE);
            } else {
                ViewGroup.LayoutParams mParams = holder.sliderTop.getLayoutParams();
                mParams.height = list.get(position).dividerHeight;
                holder.sliderTop.setBackgroundColor(list.get(position).dividerColor);
                holder.sliderTop.setLayoutParams(mParams);
                holder.sliderTop.setVisibility(View.VISIBLE);
            }
        }

        if (holder instanceof SearchTopicViewHolder) {
            SearchTopicCard card = (SearchTopicCard) list.get(position);

            ((SearchTopicViewHolder) holder).search_topic_content.setText(StringUtils.getSearchText(context, card.topic.body, search_text));
            ((SearchTopicViewHolder) holder).search_topic_title.setText(StringUtils.getSearchText(context, card.topic.title, search_text));

            ((SearchTopicViewHolder) holder).time.setText(StringUtils.compTime(date, SystemUtils.getTime(Double.valueOf(card.topic.ts))));
            ((SearchTopicViewHolder) holder).search_topic_comment.setText(String.format(MainApplication.getApp().getString(R.string.num_comment), card.topic.replies_count));

            ((SearchTopicViewHolder) holder).itemView.setTag(R.id.icc_rv_click_id, card);
        } else if (holder instanceof SliderViewHolder) {
            ViewGroup.LayoutParams mParams = ((SliderViewHolder) holder).sliderView.getLayoutParams();
            mParams.height = list.get(position).dividerHeight;
            ((SliderViewHolder) holder).sliderView.setBackgroundColor(list.get(position).dividerColor);
            ((SliderViewHolder) holder).sliderView.setLayoutParams(mParams);
        }

        if(holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // Status 0 starts the footer animation and 3 stops it; any other value leaves it as it
            // is.
            switch(status) {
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
        // The extra row is the footer, which has no card in the list.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position maps to the footer, so list.get is never called with list.size(); with
        // 4 cards, positions 0 to 3 are cards and 4 is the footer.
        return (position + 1) == getItemCount() ? BaseCard.TYPE_FOOTER : list.get(position).type;
    }

    public void updateLoadStatus(int status) {
        this.status = status;
        // This rebinds every row, not just the footer, so card views are refreshed as well.
        notifyDataSetChanged();
    }
}
