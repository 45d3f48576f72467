/*
 * Feeds a RecyclerView with one root reply, then its sub-replies, then a footer row that is always
 * last. The root card has type 0 and each sub-reply card has type 1. setRootReplies adds the root,
 * while setSubReplies appends each page of sub-replies and records the paging cursor. Reply times
 * are shown relative to the server's Date header. Sub-reply rows share one click listener and
 * carry their card as a view tag. updateLoadStatus switches the footer's loading animation.
 */
package com.calmevel.hyrz.model.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.network.response.RepliesResponse;
import com.calmevel.hyrz.network.response.model.Replies;
import com.calmevel.hyrz.utils.AvatarClickUtils;
import com.calmevel.hyrz.utils.MyLinkMovementMethod;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReviewReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;
    private Context context;
    /**
     * hasMore copies the server's meta.more. after_id is the id of the last reply of a full page,
     * or null when the page came back short.
     */
    public String hasMore, after_id;
    public List<ReviewRepliesCard> list;
    /**
     * Server time from the latest sub-reply response's Date header; null until setSubReplies has
     * run.
     */
    private Date date;
    private String topicUserId;
    private View.OnClickListener listener;
    /**
     * Starts at 1, matching neither constant, so binding the footer leaves its animation untouched
     * until updateLoadStatus is called.
     */
    private int status = 1;

    public ReviewReplyAdapter(Context context, String topicUserId, View.OnClickListener listener) {
        this.context = context;
        this.topicUserId = topicUserId;
        this.listener = listener;
        this.list = new ArrayList<>();
    }

    /**
     * Appends without notifying or deduplicating; calling it twice adds two root cards.
     */
    public void setRootReplies(Replies replies) {
            ReviewRepliesCard baseCard = new ReviewRepliesCard(replies, ReviewRepliesCard.TYPE_ROOT);
            list.add(baseCard);
    }

    public void setSubReplies(RepliesResponse response) {
        date = response.headers.getDate("Date");
        hasMore = response.meta.more;
        // The page size is read back from the request's own "count" parameter, which must be a
        // numeric String.
        int count = Integer.valueOf(response.baseRequest.getParams().get("count"));
        // A full page means there may be more; continue after its last reply
        if (response.replies.size() == count) {
            // Example: with count "20" and 20 replies, after_id is the 20th reply's id; with 12
            // replies it is null.
            Replies replies = response.replies.get(response.replies.size() - 1);
            after_id = replies.id;
        } else {
            after_id = null;
        }
        // Pages accumulate: each call appends to the list, then the whole adapter is refreshed.
        for (Replies item : response.replies) {
            ReviewRepliesCard card = new ReviewRepliesCard(item, ReviewRepliesCard.TYPE_SUB);
            list.add(card);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case ReviewRepliesCard.TYPE_ROOT:
                viewHolder = new ReviewRepliesViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.review_replies_item, parent, false));
                break;
            case ReviewRepliesCard.TYPE_SUB:
                viewHolder = new ReviewSubRepliesViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.review_sub_replies_item, parent, false));
                break;
            case ReviewRepliesCard.TYPE_FOOTER:
                viewHolder = new FooterViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_footer, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReviewRepliesViewHolder) {
            final ReviewRepliesCard card = list.get(position);
            ((ReviewRepliesViewHolder) holder).avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarClickUtils.clickToMyProfile(context, card.replies.user.id);
                }
            });
            ((ReviewRepliesViewHolder) holder).avatar.setImageURI(card.replies.user.avatar.url);
            ((ReviewRepliesViewHolder) holder).author.setText(card.replies.user.username);
            // Before any sub-reply page has arrived there is no server time, so the root's time is
            // left blank.
            if (date != null) {
                ((ReviewRepliesViewHolder) holder).time.setText(StringUtils.compTime(date, SystemUtils.getTime(Double
                        .valueOf(card.replies.ts))));
            } else {
                ((ReviewRepliesViewHolder) holder).time.setText("");
            }
            ((ReviewRepliesViewHolder) holder).content.setOnTouchListener(MyLinkMovementMethod.getInstance());
            ((ReviewRepliesViewHolder) holder).content.setText(StringUtils.textFormat(card.replies.body));
        } else if (holder instanceof ReviewSubRepliesViewHolder) {
            final ReviewRepliesCard card = list.get(position);
            ((ReviewSubRepliesViewHolder) holder).avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarClickUtils.clickToMyProfile(context, card.replies.user.id);
                }
            });
            ((ReviewSubRepliesViewHolder) holder).avatar.setImageURI(card.replies.user.avatar.url);
            ((ReviewSubRepliesViewHolder) holder).author.setText(card.replies.user.username);
            ((ReviewSubRepliesViewHolder) holder).time
                    .setText(StringUtils.compTime(date, SystemUtils.getTime(Double
                            .valueOf(card.replies.ts))));
            ((ReviewSubRepliesViewHolder) holder).content.setOnTouchListener(MyLinkMovementMethod.getInstance());
            ((ReviewSubRepliesViewHolder) holder).content.setText(StringUtils.textFormat(card.replies.body));
            // Tagging the card lets the shared listener find which reply was tapped; only
            // sub-reply rows get this.
            holder.itemView.setTag(R.id.icc_tag_click_replies, card);
            holder.itemView.setOnClickListener(listener);
        }
        // Checked separately from the card branches. The footer only starts or stops its animation
        // here.
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            switch (status) {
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
        int count = list.size();
        // One extra slot for the footer, so an empty list still shows it (count 1).
        return count + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 cards the count is 4. Position 3 gives pos 4, which is the footer (-1). Positions
        // 0 to 2 return their card's type.
        int pos = position + 1;
        if (pos == getItemCount()) {
            return ReviewRepliesCard.TYPE_FOOTER;
        } else {
            return list.get(position).type;
        }
    }

    /**
     * Refreshes every row so the footer is rebound with the new status.
     */
    public void updateLoadStatus(int status) {
        this.status = status;
        notifyDataSetChanged();
    }
}
