/*
 * Backs a profile screen's RecyclerView with a list of cards: a profile header at index 0, then
 * topic or reply cards each followed by a spacer card, plus one footer row that is never stored in
 * the list. setHeader must run first so the header sits at index 0, which clear() keeps. The
 * setData overloads append a page and work out afterId, the cursor for the next page.
 * getItemViewType maps each card's type, or -1 for the trailing footer, to a holder built in
 * onCreateViewHolder, and onBindViewHolder fills that holder from the card, the stored
 * SessionResponse or the server date.
 */
package com.calmevel.hyrz.model.my;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.ReviewReplyActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.model.viewholder.MyProfileHeadViewHolder;
import com.calmevel.hyrz.model.viewholder.MyProfileReplyViewHolder;
import com.calmevel.hyrz.model.viewholder.SliderViewHolder;
import com.calmevel.hyrz.model.viewholder.TopicViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.MyProfileHeadCard;
import com.calmevel.hyrz.model.viewholder.cards.MyProfileReplyCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.model.viewholder.cards.TopicCard;
import com.calmevel.hyrz.network.response.RepliesResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.network.response.model.Replies;
import com.calmevel.hyrz.network.response.model.Topic;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.MyLinkMovementMethod;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyProfileAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Starts at 1, which is neither LOAD_MORE nor LOAD_END, so the footer's animation is left
     * alone until updateLoadStatus is first called.
     */
    private int status = 1;
    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;

    /**
     * Holds only real cards; the footer row is added on top of this size by getItemCount, so list
     * index and adapter position match for every row but the last.
     */
    public List<BaseCard> list;
    private Context context;
    private View.OnClickListener onClickListener;
    /**
     * User shown in the header row; read on every header bind, so it must be set by setHeader or
     * requestHeaderRefresh before position 0 binds.
     */
    private SessionResponse response;

    /**
     * Server time from the last page's Date header; topic rows compare their timestamps to this,
     * not to the device clock.
     */
    private Date date;

    public String hasMore;
    /**
     * Null after a page shorter than the requested size, which marks the last page; otherwise the
     * id of that page's last item.
     */
    String afterId;

    MyProfileAdapter(Context context, View.OnClickListener onClickListener) {
        this.context=context;
        this.onClickListener = onClickListener;

        list = new ArrayList<>();

    }

    /**
     * Appends the header card, so it lands at index 0 only if the list is still empty.
     */
    void setHeader(SessionResponse response) {
        this.response=response;
        MyProfileHeadCard card=new MyProfileHeadCard(DisplayMetricsTools.dp2px(10));
        list.add(card);
        notifyItemChanged(0);
    }

    /**
     * Rebinds only position 0, so the header picks up user info saved elsewhere, for example after
     * the edit screen stores new values.
     */
    void requestHeaderRefresh() {
        response =PreferencesStore.getInstance().getUserInfo();
        notifyItemChanged(0);
    }

    public void clear() {
        // Walks down from the end and stops before index 0, so the header survives. Removing from
        // the tail keeps each lower index valid for its notifyItemRemoved; with size 5 it removes
        // 4, 3, 2, then 1.
        for (int i = list.size() - 1; i > 0; i--) {
            list.remove(i);
            notifyItemRemoved(i);
        }
    }

    public void setData(TopicsResponse response, boolean isMy) {
        date = response.headers.getDate("Date");
        hasMore = response.meta.more;

        afterId = response.baseRequest.getParams().get("after");

        // A full page means more may follow. With a size param of "20" and 20 topics, afterId
        // becomes the 20th topic's id; with 12 topics it becomes null. The size param must be a
        // numeric string, or Integer.valueOf throws.
        if (response.topics.size() == Integer.valueOf(response.baseRequest.getParams().get("size"))) {
            afterId = response.topics.get(response.topics.size() - 1).id;
        } else
            afterId = null;

        // Each topic adds two entries, a TopicCard and an 8dp spacer, so n topics grow the list by
        // 2n.
        for (Topic topic : response.topics) {
            TopicCard card = new TopicCard(topic);
            list.add(card);
            SliderCard cardSlider = new SliderCard(DisplayMetricsTools.dp2px(8), R.color.activity_bg);
            list.add(cardSlider);
            // Outside the isMy case, both of the topic's new cards are announced.
            if (!isMy) notifyItemRangeInserted(list.size() - 2, 2);

        }
        // In the isMy case the whole page is announced with one full refresh after the loop.
        if (isMy) notifyDataSetChanged();
    }

    /**
     * Same paging and two-cards-per-item layout as the topic overload, but it builds reply cards.
     */
    public void setData(RepliesResponse response, boolean isMy) {
        date = response.headers.getDate("Date");
        hasMore = response.meta.more;

        afterId = response.baseRequest.getParams().get("after");

        if (response.replies.size() == Integer.valueOf(response.baseRequest.getParams().get("size"))) {
            afterId = response.replies.get(response.replies.size() - 1).id;
        } else
            afterId = null;

        for (Replies replies : response.replies) {
            MyProfileReplyCard card = new MyProfileReplyCard(replies);
            list.add(card);

            SliderCard cardSlider = new SliderCard(DisplayMetricsTools.dp2px(8), R.color.activity_bg);
            list.add(cardSlider);

            if (!isMy) notifyItemRangeInserted(list.size() - 2, 2);
        }

        if (isMy) notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder base = null;
        switch (viewType) {
            // -1 is the footer type that getItemViewType returns for the row after the last card.
            // Other values come from each card's type. A type not listed here returns null.
            case BaseCard.TYPE_FOOTER:
                base = new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
                break;
            case BaseCard.VIEW_TYPE_MY_PROFILE_HEAD:
                base = new MyProfileHeadViewHolder(LayoutInflater.from(context).inflate(R.layout.my_profile_header_viewholder, parent, false));
                break;
            case BaseCard.VIEW_TYPE_MY_PROFILE_REPLY:
                base = new MyProfileReplyViewHolder(LayoutInflater.from(context).inflate(R.layout.my_profile_reply_viewholder, parent, false));
                break;
            // The click listener is attached once, when the holder is created. It reads the card
            // from the view tag set in onBindViewHolder, so a recycled holder opens the topic it
            // currently shows.
            case BaseCard.VIEW_TYPE_TOPIC:
                base = new TopicViewHolder(LayoutInflater.from(context).inflate(R.layout.topic_viewholder, parent, false));
                ((TopicViewHolder) base).view_break.setVisibility(View.GONE);
                base.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TopicCard card = (TopicCard) v.getTag(R.id.icc_rv_click_id);
                        Intent intent = new Intent();
                        intent.setClass(context, TopicDetailActivity.class);
                        intent.putExtra("intent_toolbar_titile", card.topic.board.name);
                        intent.putExtra("intent_topic_id", card.topic.id);
                        intent.putExtra("intent_board_id", card.topic.board.id);
                        context.startActivity(intent);
                    }
                });
                break;
            case BaseCard.VIEW_TYPE_SLIDER:
                base = new SliderViewHolder(LayoutInflater.from(context).inflate(R.layout.slider_viewholder, parent, false));
                break;
        }
        return base;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Shared divider views on BaseViewHolder: a card with a dividerHeight of 0 hides them, and
        // any other height is applied together with the card's color.
        if (holder.slider != null) {
            if (list.get(position).dividerHeight == 0)
                holder.slider.setVisibility(View.GONE);
            else {
                ViewGroup.LayoutParams lp = holder.slider.getLayoutParams();
                lp.height = list.get(position).dividerHeight;
                holder.slider.setLayoutParams(lp);
                holder.slider.setBackgroundColor(list.get(position).dividerColor);
                holder.slider.setVisibility(View.VISIBLE);
            }
        }

        if (holder.sliderTop != null) {
            if (list.get(position).dividerHeight == 0)
                holder.sliderTop.setVisibility(View.GONE);
            else {
                ViewGroup.LayoutParams lp = holder.sliderTop.getLayoutParams();
                lp.height = list.get(position).dividerHeight;
                holder.sliderTop.setLayoutParams(lp);
                holder.sliderTop.setBackgroundColor(list.get(position).dividerColor);
                holder.sliderTop.setVisibility(View.VISIBLE);
            }
        }

        // Post and reply each carry the other button as a tag, so the shared onClickListener can
        // reach the sibling of whichever one was clicked.
        if (holder instanceof MyProfileHeadViewHolder) {
            ((MyProfileHeadViewHolder) holder).post.setOnClickListener(onClickListener);
            ((MyProfileHeadViewHolder) holder).post.setTag(R.id.icc_tag_my_profile_directly,((MyProfileHeadViewHolder) holder).reply);

            ((MyProfileHeadViewHolder) holder).reply.setOnClickListener(onClickListener);
            ((MyProfileHeadViewHolder) holder).reply.setTag(R.id.icc_tag_my_profile_directly,((MyProfileHeadViewHolder) holder).post);

            ((MyProfileHeadViewHolder) holder).avatar.setImageURI(response.avatar.url);
            ((MyProfileHeadViewHolder) holder).name.setText(response.username);
            ((MyProfileHeadViewHolder) holder).level.setText(String.valueOf(response.level_string));
            if (StringUtils.isEmpty(response.bio))
                ((MyProfileHeadViewHolder) holder).tag.setText(R.string.no_bio);
            else
                ((MyProfileHeadViewHolder) holder).tag.setText(response.bio);

            ((MyProfileHeadViewHolder) holder).edit.setOnClickListener(onClickListener);
            // The button reads "edit" when the shown profile's id matches the stored current
            // user's id, and "message" otherwise.
            if (response.id.equals(PreferencesStore.getInstance().getUserInfo().id))
                ((MyProfileHeadViewHolder) holder).edit.setText(MainApplication.getApp().getString(R.string.edit));
            else
                ((MyProfileHeadViewHolder) holder).edit.setText(MainApplication.getApp().getString(R.string.message));
        } else if (holder instanceof MyProfileReplyViewHolder) {
            // A new listener is made on every bind and holds this card, so a click opens the reply
            // for the current position.
            final MyProfileReplyCard card = (MyProfileReplyCard) list.get(position);

            ((MyProfileReplyViewHolder) holder).title.setText(card.replies.topic.title);
            ((MyProfileReplyViewHolder) holder).content.setOnTouchListener(MyLinkMovementMethod.getInstance());

            ((MyProfileReplyViewHolder) holder).content.setText(StringUtils.textFormat(card.replies.body));

            ((MyProfileReplyViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(context, ReviewReplyActivity.class);
                    intent.putExtra("intent_replie_id", card.replies.id);
                    intent.putExtra("intent_from_noti", "reply");
                    intent.putExtra("intent_topic_name", card.replies.topic.title);
                    context.startActivity(intent);
                }
            });
        } else if (holder instanceof SliderViewHolder) {
            // Spacer rows take both their height and their color from the card, such as the 8dp
            // activity_bg cards added by setData.
            ViewGroup.LayoutParams lp = ((SliderViewHolder) holder).sliderView.getLayoutParams();
            lp.height = list.get(position).dividerHeight;
            ((SliderViewHolder) holder).sliderView.setBackgroundColor(list.get(position).dividerColor);
            ((SliderViewHolder) holder).sliderView.setLayoutParams(lp);
        } else if (holder instanceof TopicViewHolder) {
            TopicCard card = (TopicCard) list.get(position);

            ((TopicViewHolder) holder).time.setText(StringUtils.compTime(date, SystemUtils.getTime(Double.valueOf(card.topic.ts))));
            ((TopicViewHolder) holder).title.setText(card.topic.title);
            ((TopicViewHolder) holder).author.setText(card.topic.user.username);
            ((TopicViewHolder) holder).board.setText(card.topic.board.name);
            ((TopicViewHolder) holder).comment.setText(String.format(MainApplication.getApp().getString(R.string.num_comment), card.topic.replies_count));
            // With no attachment, the image is hidden and the minimum height is reset to 0 so the
            // row can shrink to its text.
            if (!StringUtils.isEmpty(card.topic.attachment_url)) {
                ((TopicViewHolder) holder).img.setImageURI(card.topic.attachment_url);
                ((TopicViewHolder) holder).img.setVisibility(View.VISIBLE);
            } else {
                ((TopicViewHolder) holder).img.setVisibility(View.GONE);
                ((TopicViewHolder) holder).min_layout.setMinimumHeight(0);
            }

            ((TopicViewHolder) holder).itemView.setTag(R.id.icc_rv_click_id, card);
        }

        // LOAD_MORE starts the footer spinner and LOAD_END stops it. The initial status of 1 does
        // neither.
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder holder1 = (FooterViewHolder) holder;
            switch (status) {
                case LOAD_MORE:
                    holder1.startAnim();
                    break;
                case LOAD_END:
                    holder1.stopAnim();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so even an empty list shows the footer.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer. For example, with 5 cards position 5 gives -1
        // and positions 0 to 4 give their cards' types.
        return position + 1 == getItemCount() ? BaseCard.TYPE_FOOTER : list.get(position).type;
    }

    public void updateLoadStatus(int status) {
        this.status = status;
        // Rebinds every row, not just the footer, so the footer animation follows the new status.
        notifyDataSetChanged();
    }
}
