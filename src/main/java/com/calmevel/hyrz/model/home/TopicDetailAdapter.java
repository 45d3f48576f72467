/*
 * Backs the RecyclerView of a topic detail screen. Each row except the last comes from a card in
 * list, and the last row is a load-more footer whose spinner follows status. addBody adds a header
 * card, a web body card and a reaction footer card. addReplies then appends one card per reply,
 * page by page, and keeps the paging cursor after_id and the hasMore flag. onBindViewHolder picks
 * its drawing code by holder type. Reaction taps call publishReaction or deleteReaction, which
 * send a request and on success copy the server's counts into the footer card at list index 2 and
 * rebind it. That index holds only when addBody filled an empty list. The emoji panel's state
 * lives in emojiIsOpen, animating and doClose, which the click handlers, the animations and the
 * footer bind all share.
 */
package com.calmevel.hyrz.model.home;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.my.MyProfileActivity;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.model.viewholder.PublishDetailFooterViewHolder;
import com.calmevel.hyrz.model.viewholder.PublishDetailHeaderViewHolder;
import com.calmevel.hyrz.model.viewholder.PublishDetailRepliesViewHolder;
import com.calmevel.hyrz.model.viewholder.WebViewViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.PublishDetailFooterCard;
import com.calmevel.hyrz.model.viewholder.cards.PublishDetailHeaderCard;
import com.calmevel.hyrz.model.viewholder.cards.PublishDetailRepliesCard;
import com.calmevel.hyrz.model.viewholder.cards.WebViewCard;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.ReactionDelTopicIdRequest;
import com.calmevel.hyrz.network.request.ReactionTopicIdRequest;
import com.calmevel.hyrz.network.response.ReactionTopicIdResponse;
import com.calmevel.hyrz.network.response.RepliesResponse;
import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.network.response.model.Replies;
import com.calmevel.hyrz.network.response.model.User;
import com.calmevel.hyrz.utils.AvatarClickUtils;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.LoginUtils;
import com.calmevel.hyrz.utils.MyLinkMovementMethod;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.ShowError;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.views.MoreWebView;
import com.calmevel.hyrz.views.MyTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TopicDetailAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Cards in row order. Adapter position p maps to list.get(p) for every p below list.size().
     * The one position past the end is the load-more footer, which has no card.
     */
    public List<BaseCard> list;
    /**
     * LOAD_MORE and LOAD_END are the only status values onBindViewHolder acts on, starting and
     * stopping the footer animation. status starts at 1, which matches neither, so the footer gets
     * no call until updateLoadStatus sets one.
     */
    public final static int LOAD_MORE = 0;
    public final static int LOAD_END = 3;
    private int status = 1;//上拉加载更多状态

    /**
     * Sent with every reaction request and joined into each request's task id.
     */
    private String topicId;
    /**
     * True while the emoji picker panel is shown. emjBtnClick flips it, and closeEmoji() clears
     * it. When it is false, the footer bind hides the panel.
     */
    private boolean emojiIsOpen;
    private Context context;
    /**
     * Set in onAnimationStart and cleared in onAnimationEnd of both panel animations. While it is
     * set, openEmoji and closeEmoji(holder) start nothing, so two width animations never run on
     * the panel at once.
     */
    private boolean animating;
    private View.OnClickListener repliesClickListener;
    /**
     * Reference time for the relative reply times passed to StringUtils.compTime. It comes from
     * the HTTP Date header of the latest body or replies response, or from device time once
     * addOneReply appends a reply.
     */
    private Date date;
    /**
     * Formats the header row's time as year-month-day only.
     */
    private SimpleDateFormat format;
    /**
     * Carries a close request from the public closeEmoji(), which has no holder, to the next bind
     * of the footer row. That bind clears the flag and runs the animated close on the holder it
     * was given.
     */
    private boolean doClose;

    /**
     * Holds the raw "more" string from the reply response and is compared against "false". It
     * stays null until addReplies runs, so addOneReply before that would fail on the null.
     */
    public String hasMore;
    /**
     * Set to true only when a request with no "after" param reports that nothing more follows,
     * meaning every reply fit in the first page. Nothing in this adapter sets it back to false.
     */
    public boolean isFirstPage;
    /**
     * Paging cursor. It is first copied from the request's "after" param and then replaced by the
     * last reply's id when a page comes back full. addBody clears the list only while it is still
     * null.
     */
    public String after_id;

    /**
     * Reads the User stored under icc_tag_user by the header bind and opens MyProfileActivity with
     * that user's id under "intent_user_id".
     */
    private View.OnClickListener onHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            User user = (User) v.getTag(R.id.icc_tag_user);
            Intent intent = new Intent();
            intent.setClass(context, MyProfileActivity.class);
            intent.putExtra("intent_user_id", user.id);
            context.startActivity(intent);
        }
    };

    /**
     * l becomes the click listener for every reply row and sub-reply row, and id is the topic used
     * in reaction requests. No rows exist until addBody or addReplies runs, so getItemCount is 1,
     * the footer alone.
     */
    public TopicDetailAdapter(Context c, View.OnClickListener l, String id) {
        context = c;
        list = new ArrayList<>();
        emojiIsOpen = false;
        animating = false;
        doClose = false;
        topicId = id;
        repliesClickListener = l;
        format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
    }

    /**
     * Header, web body and reaction footer are added in that order, which puts the footer card at
     * index 2 when the list started empty. When after_id is already set, the list is not cleared
     * and the three cards go after the existing rows. notifyDataSetChanged is used because the
     * whole list may have been replaced.
     */
    public void addBody(TopicDetailResponse body) {
        date = body.headers.getDate("Date");
        if (after_id==null) {
            list.clear();
        }
        list.add(new PublishDetailHeaderCard(body));
        list.add(new WebViewCard(body.body));
        list.add(new PublishDetailFooterCard(body));
        notifyDataSetChanged();
    }

    /**
     * Takes the reference time from the response, reads the "more" flag, and seeds the cursor from
     * the request's "after" param. It then advances the cursor and appends one card per reply.
     */
    public void addReplies(RepliesResponse response) {
        date = response.headers.getDate("Date");
        hasMore = response.meta.more;
        after_id = response.baseRequest.getParams().get("after");

        // Only a first request (no "after") that reports no more replies counts as the first and
        // only page.
        if (hasMore.equals("false") && after_id==null) {
            isFirstPage = true;
        }

        // A page is full when its size equals the requested "count", parsed from the request
        // params, which must hold a number. For example, with count "20" and 20 replies, after_id
        // becomes the 20th reply's id. With 15 replies, after_id keeps the request's "after"
        // value, which is null on a first page.
        if (response.replies.size()==Integer.valueOf(response.baseRequest.getParams().get("count"))) {
            Replies replies = response.replies.get(response.replies.size()-1);
            after_id = replies.id;
        }
        for (Replies rep : response.replies) {
            list.add(new PublishDetailRepliesCard(rep));
            // Each reply is a new row just before the load-more row, which moves down by one.
            notifyItemInserted(list.size() - 1);
        }
    }

    /**
     * Appends a freshly posted reply only when hasMore is "false", so no unloaded replies remain
     * to come before it. Otherwise nothing is added. Device time replaces the header date as the
     * reference for relative times.
     */
    public void addOneReply(Replies rep) {
        if (hasMore.equals("false")) {
            date = new Date(SystemUtils.getCurrentTime());
            list.add(new PublishDetailRepliesCard(rep));
            notifyItemInserted(list.size() - 1);
        }
    }

    /**
     * floor is the server's floor_no of the answered reply. Floors keep their numbers when one is
     * deleted, so the card is looked up by floor_no, not by list position. A floor not loaded yet
     * is left alone.
     */
    public void addReplyReply(Replies rep, int floor) {
        // Scans every card and stops at the first reply card whose floor_no string equals floor.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof PublishDetailRepliesCard
                    && String.valueOf(floor).equals(((PublishDetailRepliesCard) list.get(i)).replies.floor_no)) {
                Replies replies = ((PublishDetailRepliesCard) list.get(i)).replies;
                // The count grows for every match. The sub-reply is stored and the row rebound
                // only while the count stays at 3 or below. For example, 2 becomes 3, so the reply
                // is added and the row redrawn. 3 becomes 4, so only the count changes and no
                // rebind is requested.
                replies.replies_count++;
                if (replies.replies_count <= 3) {
                    replies.replies.add(rep);
                    notifyItemChanged(i);
                }
                return;
            }
        }
    }

    /**
     * Closes the panel from outside the footer holder, for example after a reaction response. It
     * finds the first footer card, sets doClose and rebinds that row, and the bind runs the
     * animation. If the panel is already closed, nothing happens.
     */
    public void closeEmoji() {
        if (emojiIsOpen) {
            emojiIsOpen = false;
            for (int i=0; i<list.size(); i++) {
                if (list.get(i) instanceof PublishDetailFooterCard) {
                    doClose = true;
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Builds one holder per view type. A type not listed returns null.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case BaseCard.TYPE_FOOTER:
                holder = new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
                break;
            case BaseCard.VIEW_TYPE_DETAIL_HEADER:
                holder = new PublishDetailHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.publish_detail_header_viewholder, parent, false));
                break;
            case BaseCard.VIEW_TYPE_WEBVIEW:
                // The web body holder is inflated from the application rather than from the
                // adapter's context.
                holder = new WebViewViewHolder(LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.webview_viewholder, parent, false));
                break;
            case BaseCard.VIEW_TYPE_DETAIL_FOOTER:
                // The five emoji buttons share emjClickListener, which maps the button id to a
                // reaction key. emjBtn opens and closes the panel, and its icon starts gray, which
                // means closed.
                holder = new PublishDetailFooterViewHolder(LayoutInflater.from(context).inflate(R.layout.publish_detail_footer_viewholder, parent, false));
                ((PublishDetailFooterViewHolder) holder).thumbup.setOnClickListener(emjClickListener);
                ((PublishDetailFooterViewHolder) holder).thumbdown.setOnClickListener(emjClickListener);
                ((PublishDetailFooterViewHolder) holder).joy.setOnClickListener(emjClickListener);
                ((PublishDetailFooterViewHolder) holder).scream.setOnClickListener(emjClickListener);
                ((PublishDetailFooterViewHolder) holder).think.setOnClickListener(emjClickListener);
                ((PublishDetailFooterViewHolder) holder).emjIcon.setColorFilter(MainApplication.getApp().getResources().getColor(R.color.gray));
                ((PublishDetailFooterViewHolder) holder).emjBtn.setOnClickListener(emjBtnClick);
                break;
            case BaseCard.VIEW_TYPE_DETAIL_REPLIES:
                PublishDetailRepliesViewHolder holderReplies = new PublishDetailRepliesViewHolder(LayoutInflater.from(context).inflate(R.layout.publish_detail_replies_viewholder, parent, false));
                // Type tag 0 marks the main reply row. Sub-reply rows use 1 and the "more replies"
                // row uses 2, so the shared repliesClickListener can tell the three apart.
                holderReplies.mainFloor.setOnClickListener(repliesClickListener);
                holderReplies.mainFloor.setTag(R.id.icc_rv_reply_click_type, 0);
                holder = holderReplies;
                break;
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        // One extra row for the load-more footer, so an empty list still shows one row.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer. For example, with 5 cards, positions 0 to 4 take
        // each card's own type and position 5 is TYPE_FOOTER.
        return position + 1 == getItemCount() ? BaseCard.TYPE_FOOTER : list.get(position).type;
    }

    private View.OnClickListener emjBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggling the panel needs a session. Without one, the user sees a toast and is sent
            // to login.
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                LoginUtils.LoginActivity();
            } else {
                // The holder comes from the tag set on emjBtn during the footer bind, so the
                // animation runs on the row that was tapped.
                PublishDetailFooterViewHolder holder = (PublishDetailFooterViewHolder) view.getTag();
                if (emojiIsOpen) {
                    emojiIsOpen = false;
                    closeEmoji(holder);
                } else {
                    emojiIsOpen = true;
                    openEmoji(holder);
                }
            }
        }
    };

    @Override
    public void onBindViewHolder(BaseViewHolder h, int p) {
        if (h instanceof PublishDetailHeaderViewHolder) {
            // Header row: title, author, a fixed top-floor label, avatar, and the post time from
            // the ts string formatted as a date.
            TopicDetailResponse resp = ((PublishDetailHeaderCard) list.get(p)).body;
            ((PublishDetailHeaderViewHolder) h).title.setText(resp.title);
            ((PublishDetailHeaderViewHolder) h).author.setText(resp.user.username);
            ((PublishDetailHeaderViewHolder) h).alias.setText(MainApplication.getApp().getString(R.string.top_floor));
            ((PublishDetailHeaderViewHolder) h).avatar.setImageURI(resp.user.avatar.url);
            // ts is a numeric string. Double.valueOf throws NumberFormatException if it is not
            // one.
            Date d1 = new Date(SystemUtils.getTime(Double.valueOf(resp.ts)));
            ((PublishDetailHeaderViewHolder) h).avatar.setTag(R.id.icc_tag_user, resp.user);
            ((PublishDetailHeaderViewHolder) h).avatar.setOnClickListener(onHeaderClick);
            ((PublishDetailHeaderViewHolder) h).time.setText(format.format(d1));
        } else if (h instanceof WebViewViewHolder) {
            final WebViewCard card = (WebViewCard) list.get(p);
            ((WebViewViewHolder) h).webView.setSizeListener(listener);
            String body;
            if (card.body.contains("@")) {
                // A mention link (href "http://@[id:name]") keeps its id as "http://[id:name]",
                // the form MoreWebView opens as a profile; only the shown text becomes "@name".
                body = StringUtils.AtParse(card.body.replace("http://@[", "http://["));
            } else {
                body = card.body;
            }
            ((WebViewViewHolder) h).webView.setData(body, context);
        } else if (h instanceof PublishDetailFooterViewHolder) {
            // A closed panel is forced hidden here. An open one is left as is, so a rebind caused
            // by a reaction response does not hide it.
            if (!emojiIsOpen) {
                ((PublishDetailFooterViewHolder) h).emjView.setVisibility(View.GONE);
            }
            final TopicDetailResponse body = ((PublishDetailFooterCard) list.get(p)).body;
            // The reaction chips are rebuilt from the card's counts and my_reactions on every
            // bind.
            buildEmjView(((PublishDetailFooterViewHolder) h).emjContainer, body);
            ((PublishDetailFooterViewHolder) h).comment.setText(StringUtils.collapseNum(body.replies_count));
            ((PublishDetailFooterViewHolder) h).reviews.setText(StringUtils.collapseNum(body.views_count));
            ((PublishDetailFooterViewHolder) h).emjIcon.setColorFilter(MainApplication.getApp().getResources().getColor(R.color.gray));
            ((PublishDetailFooterViewHolder) h).emjBtn.setTag(h);
            // Consumes the request left by closeEmoji(). The flag is cleared first, so only this
            // bind animates.
            if (doClose) {
                doClose = false;
                closeEmoji((PublishDetailFooterViewHolder) h);
            }
        } else if (h instanceof PublishDetailRepliesViewHolder) {
            ((PublishDetailRepliesViewHolder) h).replyContainer.removeAllViews();
            // replyContainer is emptied just above because a recycled holder still holds the
            // sub-reply rows of its previous reply.
            final Replies replies = ((PublishDetailRepliesCard) list.get(p)).replies;
            ((PublishDetailRepliesViewHolder) h).mainFloor.setTag(R.id.icc_rv_click_id, replies);
            ((PublishDetailRepliesViewHolder) h).avatar.setImageURI(replies.user.avatar.url);
            ((PublishDetailRepliesViewHolder) h).author.setText(replies.user.username);
            ((PublishDetailRepliesViewHolder) h).floor.setText(String.format(MainApplication.getApp().getString(R.string.floor), replies.floor_no));
            ((PublishDetailRepliesViewHolder) h).content.setOnTouchListener(MyLinkMovementMethod.getInstance());
            ((PublishDetailRepliesViewHolder) h).content.setText(StringUtils.textFormat(replies.body));
            ((PublishDetailRepliesViewHolder) h).time.setText(StringUtils.compTime(date, SystemUtils.getTime(Double.valueOf(replies.ts))));
            ((PublishDetailRepliesViewHolder) h).avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures this bind's replies, so a recycled holder opens the
                    // profile of the reply it now shows.
                    AvatarClickUtils.clickToMyProfile(context, replies.user.id);
                }
            });
            // Shows at most the first two loaded sub-replies. Each carries type tag 1 and the
            // parent reply, so a click opens the parent's thread. The second gets a small top
            // margin and the first gets none.
            for (int i=0; i<replies.replies.size() && i<2; i++) {
                final Replies rep = replies.replies.get(i);
                // Inflated with no parent, so the layout params are supplied at addView.
                View sub = LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.publish_detail_sub_replies_viewholder, null, false);
                sub.setTag(R.id.icc_rv_reply_click_type, 1);
                sub.setTag(R.id.icc_rv_click_id, replies);
                sub.setOnClickListener(repliesClickListener);
                MyTextView author = (MyTextView) sub.findViewById(R.id.publish_detail_sub_reply_name);
                StringUtils.getRepliesText(String.format(MainApplication.getApp().getString(R.string.colon), rep.user.username), rep.body, author);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                if (i==0) {
                    lp.topMargin = 0;
                } else {
                    lp.topMargin = (int) MainApplication.getApp().getResources().getDimension(R.dimen.vertical_small_margin);
                }
                ((PublishDetailRepliesViewHolder) h).replyContainer.addView(sub, lp);
            }
            // A tail row appears when the reply has more than two sub-replies. For example,
            // replies_count 5 gives two sub rows plus a row whose text is num_reply formatted with
            // 5. It has type tag 2, a full-width background and a visible arrow.
            if (replies.replies_count > 2) {
                View subMore = LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.publish_detail_sub_replies_viewholder, null, false);
                subMore.setTag(R.id.icc_rv_reply_click_type, 2);
                subMore.setTag(R.id.icc_rv_click_id, replies);
                subMore.setOnClickListener(repliesClickListener);
                subMore.setBackgroundColor(MainApplication.getApp().getResources().getColor(R.color.bg));
                MyTextView title = (MyTextView) subMore.findViewById(R.id.publish_detail_sub_reply_name);
                title.setTextColor(MainApplication.getApp().getResources().getColor(R.color.gray));
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getApp().getResources().getDimension(R.dimen.text_size_normal));
                title.setTypeface(Typeface.DEFAULT);
                subMore.findViewById(R.id.publish_detail_sub_reply_go).setVisibility(View.VISIBLE);
                title.setText(String.format(MainApplication.getApp().getString(R.string.num_reply), replies.replies_count));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.topMargin = (int) MainApplication.getApp().getResources().getDimension(R.dimen.vertical_small_margin);
                ((PublishDetailRepliesViewHolder) h).replyContainer.addView(subMore, lp);
            }
            // Visibility follows the loaded sub-reply list, not replies_count.
            if (replies.replies.size() == 0) {
                ((PublishDetailRepliesViewHolder) h).replyContainer.setVisibility(View.GONE);
            } else {
                ((PublishDetailRepliesViewHolder) h).replyContainer.setVisibility(View.VISIBLE);
            }
        }
        // Runs for the footer row only. Status values other than LOAD_MORE and LOAD_END change
        // nothing.
        if (h instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) h;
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

    /**
     * Over 120 ms the panel width shrinks from screen width minus 40 dp to zero, and the panel is
     * hidden at the end. For example, with a 1080 px screen and 40 dp equal to 120 px, the width
     * goes 960, then 480 halfway, then 0. The icon turns gray at once.
     */
    private void closeEmoji(final PublishDetailFooterViewHolder holder) {
        if (!animating) {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(120);
            holder.emjIcon.setColorFilter(MainApplication.getApp().getResources().getColor(R.color.gray));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams lp = holder.emjView.getLayoutParams();
                    lp.width = (int)((DisplayMetricsTools.getWidthPixels()-DisplayMetricsTools.dp2px(40))*(1-value));
                    holder.emjView.setLayoutParams(lp);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    ViewGroup.LayoutParams lp = holder.emjView.getLayoutParams();
                    // The start width is set before the first update, which then replaces it with
                    // the value for progress 0.
                    lp.width = DisplayMetricsTools.getWidthPixels()-DisplayMetricsTools.dp2px(68);
                    holder.emjView.setLayoutParams(lp);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    holder.emjView.setVisibility(View.GONE);
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            animator.start();
        }
    }

    /**
     * Mirror of the close animation. The panel is made visible at width zero on start, widens to
     * screen width minus 40 dp over 120 ms and stays visible. The icon turns black at once to mark
     * it open.
     */
    private void openEmoji(final PublishDetailFooterViewHolder holder) {
        if (!animating) {
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration(120);
            holder.emjIcon.setColorFilter(MainApplication.getApp().getResources().getColor(R.color.black));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams lp = holder.emjView.getLayoutParams();
                    lp.width = (int)((DisplayMetricsTools.getWidthPixels()-DisplayMetricsTools.dp2px(40))*value);
                    holder.emjView.setLayoutParams(lp);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    ViewGroup.LayoutParams lp = holder.emjView.getLayoutParams();
                    lp.width = 0;
                    holder.emjView.setLayoutParams(lp);
                    holder.emjView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                }
                @Override
                public void onAnimationCancel(Animator animation) {}
                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            animator.start();
        }
    }

    /**
     * Clears the container and adds one chip per reaction whose count is above zero, in the fixed
     * order thumbsup, thumbsdown, joy, scream, thinking_face. Each chip stores its reaction key
     * under icc_rv_click_id and, under icc_rv_checked, whether that key is in my_reactions.
     * emjDelClickListener reads both tags.
     */
    private void buildEmjView(ViewGroup parent, final TopicDetailResponse body) {
        parent.removeAllViews();
        LinearLayout layout;
        MyTextView textView;
        if (body.reactions_count.thumbsup > 0) {
            layout = (LinearLayout) LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.emoji_view, null, false);
            layout.findViewById(R.id.publish_detail_show_emoji_thumbsup).setVisibility(View.VISIBLE);
            textView = (MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num);
            textView.setText(StringUtils.collapseNum(body.reactions_count.thumbsup));
            layout.setOnClickListener(emjDelClickListener);
            layout.setTag(R.id.icc_rv_click_id, "thumbsup");
            // A reaction the user already gave gets the checked background and blue count. Others
            // get the plain background and light count.
            if (StringUtils.inStringArray(body.my_reactions, "thumbsup")) {
                layout.setTag(R.id.icc_rv_checked, true);
                layout.setBackgroundResource(R.drawable.emoji_cell_check_bg);
                textView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.text_blue));
            } else {
                layout.setTag(R.id.icc_rv_checked, false);
                layout.setBackgroundResource(R.drawable.emoji_cell_bg);
                textView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.light));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parent.addView(layout, lp);
        }
        if (body.reactions_count.thumbsdown > 0) {
            layout = (LinearLayout) LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.emoji_view, null, false);
            layout.findViewById(R.id.publish_detail_show_emoji_thumbsdown).setVisibility(View.VISIBLE);
            textView = (MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num);
            textView.setText(StringUtils.collapseNum(body.reactions_count.thumbsdown));
            layout.setOnClickListener(emjDelClickListener);
            layout.setTag(R.id.icc_rv_click_id, "thumbsdown");
            if (StringUtils.inStringArray(body.my_reactions, "thumbsdown")) {
                layout.setTag(R.id.icc_rv_checked, true);
                layout.setBackgroundResource(R.drawable.emoji_cell_check_bg);
                textView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.text_blue));
            } else {
                layout.setTag(R.id.icc_rv_checked, false);
                layout.setBackgroundResource(R.drawable.emoji_cell_bg);
                textView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.light));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Every chip after thumbsup gets an 8 dp left margin, even when no thumbsup chip is
            // shown before it.
            lp.leftMargin = DisplayMetricsTools.dp2px(8);
            parent.addView(layout, lp);
        }
        if (body.reactions_count.joy > 0) {
            layout = (LinearLayout) LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.emoji_view, null, false);
            layout.findViewById(R.id.publish_detail_show_emoji_joy).setVisibility(View.VISIBLE);
            textView = (MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num);
            textView.setText(StringUtils.collapseNum(body.reactions_count.joy));
            layout.setOnClickListener(emjDelClickListener);
            layout.setTag(R.id.icc_rv_click_id, "joy");
            if (StringUtils.inStringArray(body.my_reactions, "joy")) {
                layout.setTag(R.id.icc_rv_checked, true);
                layout.setBackgroundResource(R.drawable.emoji_cell_check_bg);
                textView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.text_blue));
            } else {
                layout.setTag(R.id.icc_rv_checked, false);
                layout.setBackgroundResource(R.drawable.emoji_cell_bg);
                textView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.light));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = DisplayMetricsTools.dp2px(8);
            parent.addView(layout, lp);
        }
        if (body.reactions_count.scream > 0) {
            layout = (LinearLayout) LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.emoji_view, null, false);
            layout.findViewById(R.id.publish_detail_show_emoji_scream).setVisibility(View.VISIBLE);
            textView = (MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num);
            textView.setText(StringUtils.collapseNum(body.reactions_count.scream));
            layout.setOnClickListener(emjDelClickListener);
            layout.setTag(R.id.icc_rv_click_id, "scream");
            if (StringUtils.inStringArray(body.my_reactions, "scream")) {
                layout.setTag(R.id.icc_rv_checked, true);
                layout.setBackgroundResource(R.drawable.emoji_cell_check_bg);
                textView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.text_blue));
            } else {
                layout.setTag(R.id.icc_rv_checked, false);
                layout.setBackgroundResource(R.drawable.emoji_cell_bg);
                textView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.light));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = DisplayMetricsTools.dp2px(8);
            parent.addView(layout, lp);
        }
        if (body.reactions_count.thinking_face > 0) {
            layout = (LinearLayout) LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.emoji_view, null, false);
            layout.findViewById(R.id.publish_detail_show_emoji_thinking).setVisibility(View.VISIBLE);
            textView = (MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num);
            textView.setText(StringUtils.collapseNum(body.reactions_count.thinking_face));
            layout.setOnClickListener(emjDelClickListener);
            layout.setTag(R.id.icc_rv_click_id, "thinking_face");
            if (StringUtils.inStringArray(body.my_reactions, "thinking_face")) {
                layout.setTag(R.id.icc_rv_checked, true);
                layout.setBackgroundResource(R.drawable.emoji_cell_check_bg);
                textView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.text_blue));
            } else {
                layout.setTag(R.id.icc_rv_checked, false);
                layout.setBackgroundResource(R.drawable.emoji_cell_bg);
                textView.setTextColor(MainApplication.getApp().getResources().getColor(R.color.light));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = DisplayMetricsTools.dp2px(8);
            parent.addView(layout, lp);
        }
    }

    /**
     * Posts a WebViewLoadEvent on each web view layout change, ignoring the reported sizes.
     */
    private MoreWebView.OnLayoutListener listener = new MoreWebView.OnLayoutListener() {
        @Override
        public void onLayoutListener(WebView view, int x, int y) {
            EventBus.getDefault().post(new WebViewLoadEvent());
        }
    };

    private View.OnClickListener emjClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Maps each picker button to the reaction key the server and buildEmjView use. Any
            // other id does nothing.
            switch (view.getId()) {
                case R.id.publish_detail_emoji_thumbup:
                    emjToggle("thumbsup");
                    break;
                case R.id.publish_detail_emoji_thumbdown:
                    emjToggle("thumbsdown");
                    break;
                case R.id.publish_detail_emoji_joy:
                    emjToggle("joy");
                    break;
                case R.id.publish_detail_emoji_scream:
                    emjToggle("scream");
                    break;
                case R.id.publish_detail_emoji_think:
                    emjToggle("thinking_face");
                    break;
            }
        }
    };

    private View.OnClickListener emjDelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same login gate as the panel button.
            if (PreferencesStore.getInstance().getSession() == null) {
                ToastUtil.show(R.string.no_login);
                LoginUtils.LoginActivity();
            } else {
                final String id = (String) view.getTag(R.id.icc_rv_click_id);
                // Both tags are always set by buildEmjView. A checked chip removes the user's
                // reaction, and an unchecked one adds it.
                final boolean checked = (boolean) view.getTag(R.id.icc_rv_checked);
                if (checked) {
                    deleteReaction(id);
                } else {
                    publishReaction(id);
                }
            }
        }
    };

    /**
     * Removes the reaction when it is already in the footer card's my_reactions and adds it
     * otherwise. The card is read from index 2.
     */
    private void emjToggle(String action) {
        PublishDetailFooterCard card = (PublishDetailFooterCard) list.get(2);
        for (String my_reactions : card.body.my_reactions) {
            if (action.equals(my_reactions)) {
                deleteReaction(action);
                return;
            }
        }
        publishReaction(action);
    }

    /**
     * Sends the reaction as the "reaction" param. The task id joins topicId and action, so each
     * topic and reaction pair has its own id.
     */
    private void publishReaction(String action) {
        ReactionTopicIdRequest request = new ReactionTopicIdRequest(topicId);
        request.addParams("reaction",action);
        new RequestLogic.Builder()
                .setTaskId("reactions_count id" + topicId + action)
                .setRequest(request)
                .setListener(new KoalaTaskListener<ReactionTopicIdResponse>() {
                    @Override
                    protected void onResponse(ReactionTopicIdResponse result) {
                        // On success, the server's counts and my_reactions replace the card's own
                        // copies and row 2 is rebound, which rebuilds the chips. On failure, a
                        // toast shows the message for the error code. Either way the panel is then
                        // closed.
                        if (result.respCode == 0) {
                            PublishDetailFooterCard card = (PublishDetailFooterCard) list.get(2);
                            card.body.reactions_count = result.reactions_count;
                            card.body.my_reactions = result.my_reactions;
                            notifyItemChanged(2);
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                        closeEmoji();
                    }
                }).build().execute();
    }

    /**
     * The reaction key goes into the request constructor instead of a param. The response is
     * handled the same way as in publishReaction.
     */
    private void deleteReaction(String action) {
        ReactionDelTopicIdRequest request = new ReactionDelTopicIdRequest(topicId, action);
        new RequestLogic.Builder()
                .setTaskId("del reactions_count id" + topicId + action)
                .setRequest(request)
                .setListener(new KoalaTaskListener<ReactionTopicIdResponse>() {
                    @Override
                    protected void onResponse(ReactionTopicIdResponse result) {
                        if (result.respCode == 0) {
                            PublishDetailFooterCard card = (PublishDetailFooterCard) list.get(2);
                            card.body.reactions_count = result.reactions_count;
                            card.body.my_reactions = result.my_reactions;
                            notifyItemChanged(2);
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                        closeEmoji();
                    }
                }).build().execute();
    }

    public void updateLoadStatus(int status) {
        this.status = status;
        // Position list.size() is the footer row, so only that row rebinds and picks up the new
        // status.
        notifyItemChanged(list.size());
    }
}
