/*
 * Backs the favourite-topics list. Each topic in a paged response becomes a TopicCard followed by
 * a SliderCard spacer, and one footer row always sits after the cards. The fragment passes
 * responses to setTopics, which resets the list on page one, works out the next page, and keeps
 * the server Date header and the "more" flag. Binding a topic row fills its texts and tags the
 * card on the item view, so the single click listener made in onCreateViewHolder can open the
 * detail screen. A long press asks for confirmation, then drops the card and its spacer and sends
 * the unstar request.
 */
package com.calmevel.hyrz.model.my;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.model.viewholder.SliderViewHolder;
import com.calmevel.hyrz.model.viewholder.TopicViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.UnStarredTopicRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.network.response.model.Topic;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;
import com.calmevel.hyrz.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavTopicAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Used to inflate rows, start the detail activity and build the dialog. It is cast to
     * FavTopicActivity when the list empties, so it must be that activity for the delete path to
     * work.
     */
    private Context context;
    /**
     * Cards in display order, with topics and spacers alternating. It is public because the
     * fragment removes cards from it directly when topics are deleted.
     */
    public List<BaseCard> list;
    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;
    /**
     * Footer animation state. It starts at 1, which matches neither LOAD_MORE nor LOAD_END, so the
     * footer is left alone until updateLoadStatus sets one of them.
     */
    private int status = 1;
    /**
     * Server time of the latest response, used as "now" when each topic's relative time is
     * computed in onBindViewHolder.
     */
    private Date date;
    /**
     * Zero when the last page came back short. Otherwise it is one past the page just loaded.
     */
    public int nextPage;
    public int currentPage;
    /**
     * Raw string from the response meta. The fragment only loads more when it equals "true".
     */
    public String hasMore;

    public FavTopicAdapter(Context context) {
        this.list = new ArrayList<BaseCard>();
        this.context = context;
    }

    public void setTopics(TopicsResponse topicsResponse) {
        // The page number is read back from the request's own params, where the fragment stored it
        // as a string. A missing or non-numeric value makes Integer.valueOf throw.
        currentPage = Integer.valueOf(topicsResponse.baseRequest.getParams().get("page"));
        // Page 1 (or lower) is a refresh, so old cards are dropped. Later pages append to what is
        // there.
        if (currentPage <= 1) {
            list.clear();
        }
        // With per_page "10", a full page of 10 topics on page 2 sets nextPage to 3 and moves
        // currentPage to 3 too. A page of 7 topics sets nextPage to 0.
        if (topicsResponse.topics.size() == Integer.valueOf(topicsResponse.baseRequest.getParams().get("per_page"))) {
            nextPage = currentPage + 1;
            currentPage++;
        }else {
            nextPage = 0;
        }
        date = topicsResponse.headers.getDate("Date");
        hasMore = topicsResponse.meta.more;
        // Every topic is followed by an 8dp spacer, so the list holds two cards per topic. The
        // delete code relies on this pairing to remove both.
        for (Topic topic : topicsResponse.topics) {
            list.add(new TopicCard(topic));
            list.add(new SliderCard(DisplayMetricsTools.dp2px(8f), R.color.activity_bg));
        }
        // A full refresh is needed because the list may have been cleared as well as appended to.
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        BaseViewHolder baseViewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Types come from getItemViewType: -1 is the footer, and any other value is the card's own
        // type field.
        switch (viewType) {
            case BaseCard.VIEW_TYPE_TOPIC:
                baseViewHolder = new TopicViewHolder(layoutInflater.inflate(R.layout.topic_viewholder, parent, false));
                // The listener is attached once per holder. It finds its topic through the tag
                // that onBindViewHolder sets, so a recycled holder opens the topic it currently
                // shows.
                baseViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TopicCard topicCard = (TopicCard) view.getTag(R.id.icc_rv_click_id);
                        Intent intent = new Intent();
                        intent.setClass(context, TopicDetailActivity.class);
                        // The board name becomes the title passed to the detail screen, along with
                        // the topic and board ids.
                        intent.putExtra("intent_toolbar_titile", topicCard.topic.board.name);
                        intent.putExtra("intent_topic_id", topicCard.topic.id);
                        intent.putExtra("intent_board_id", topicCard.topic.board.id);
                        context.startActivity(intent);
                    }
                });
                break;
            case BaseCard.VIEW_TYPE_SLIDER:
                baseViewHolder = new SliderViewHolder(layoutInflater.inflate(R.layout.slider_viewholder, parent, false));
                break;
            case BaseCard.TYPE_FOOTER:
                baseViewHolder = new FooterViewHolder(layoutInflater.inflate(R.layout.item_footer, parent, false));
                break;
        }
        return baseViewHolder;
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        // The optional divider views on the base holder take the card's divider height and colour.
        // A height of 0 hides them entirely.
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
        }
        if (holder.sliderTop != null) {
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
            // The topic's ts string is parsed as a double and compared with the stored server date
            // to produce the relative time text.
            final TopicCard card = (TopicCard) list.get(position);
            ((TopicViewHolder) holder).time.setText(StringUtils.compTime(date, SystemUtils.getTime(Double.valueOf(card.topic.ts))));
            ((TopicViewHolder) holder).title.setText(card.topic.title);
            ((TopicViewHolder) holder).author.setText(card.topic.user.username);
            ((TopicViewHolder) holder).board.setText(card.topic.board.name);
            ((TopicViewHolder) holder).comment.setText(String.format(MainApplication.getApp().getString(R.string.num_comment),
                    card.topic.replies_count));
            // The image shows only for a non-empty attachment url. Otherwise it is hidden.
            if (!StringUtils.isEmpty(card.topic.attachment_url)) {
                ((TopicViewHolder) holder).img.setImageURI(card.topic.attachment_url);
                ((TopicViewHolder) holder).img.setVisibility(View.VISIBLE);
            } else {
                ((TopicViewHolder) holder).img.setVisibility(View.GONE);
                //设置只有一行文字时的最小高度
                ((TopicViewHolder) holder).min_layout.setMinimumHeight(0);
            }
            ((TopicViewHolder) holder).itemView.setTag(R.id.icc_rv_click_id, card);
            ((TopicViewHolder) holder).itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press, so the ordinary click that opens the
                    // detail screen does not also fire.
                    deleteFavTopic(card, position);
                    return true;
                }
            });
        } else if (holder instanceof SliderViewHolder) {
            // Spacer rows take their height and colour from the SliderCard; here the spacer view
            // is never hidden.
            ViewGroup.LayoutParams params = ((SliderViewHolder) holder).sliderView.getLayoutParams();
            params.height = list.get(position).dividerHeight;
            ((SliderViewHolder) holder).sliderView.setBackgroundColor(list.get(position).dividerColor);
            ((SliderViewHolder) holder).sliderView.setLayoutParams(params);
        }
        // The footer starts or stops its animation according to status. Any other status value
        // leaves it as it was.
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
        // One extra row for the footer, so the count is never zero and the footer shows even with
        // no cards.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer, whatever type the list would give.
        if (position + 1 == getItemCount()) {
            return BaseCard.TYPE_FOOTER;
        }
        return list.get(position).type;
    }

    /**
     * Called by the fragment around load-more. A full notify rebinds the footer so it picks up the
     * new status.
     */
    public void updateLoadStatus(int status) {
        this.status = status;
        FavTopicAdapter.this.notifyDataSetChanged();
    }

    /**
     * The card is looked up again when the user confirms; nothing changes unless the user
     * confirms.
     */
    private void deleteFavTopic(final TopicCard favTopic, final int position) {
        new AlertDialog.Builder(context).setMessage(R.string.delete_fav_topic)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // For cards [A, sA, B, sB], deleting B at 2 removes B. sB then slides to
                        // index 2, is found to be a SliderCard, and is removed as well before the
                        // unstar request is sent.
                        // The card's current index: the bound position is stale once an
                        // earlier card has been removed.
                        int pos = list.indexOf(favTopic);
                        list.remove(pos);
                        notifyItemRemoved(pos);
                        if (list.get(pos) instanceof SliderCard) {
                            list.remove(pos);
                            notifyItemRemoved(pos);
                            unstarredTopic(favTopic.topic.id);
                        }
                        // When no cards remain, the hosting activity is told to show its
                        // empty-list cue.
                        if (list.isEmpty()) {
                            FavTopicActivity favTopicActivity = (FavTopicActivity) context;
                            favTopicActivity.updateCue();
                        }
                    }
                }).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();
    }

    /**
     * Sends the unstar request for one topic id. Only a zero response code gives feedback, a
     * success toast; other codes pass silently.
     */
    private void unstarredTopic(String id) {
        UnStarredTopicRequest unStarredTopicRequest = new UnStarredTopicRequest();
        unStarredTopicRequest.addParams("topic_id", id);
        new RequestLogic.Builder()
                .setTaskId("un starred topics " + id + " reactions_count")
                .setRequest(unStarredTopicRequest)
                .setListener(new KoalaTaskListener<GeneralResponse>() {
                    @Override
                    protected void onResponse(GeneralResponse response) {
                        if (response.respCode == 0) {
                            ToastUtil.show(R.string.unstar_success);
                        }
                    }
                }).build().execute();
    }
}
