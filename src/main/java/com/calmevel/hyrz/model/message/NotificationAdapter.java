/*
 * Turns paged notification responses into list rows, with one extra footer row at the end that
 * shows a loading animation. setData appends each page, or replaces the list when the request had
 * no "after" parameter. It works out the cursor for the next page and keeps the response's Date
 * header as the reference time for relative timestamps. onBindViewHolder picks the text, avatars
 * and reaction chips by notification reason, and routes a tap to a reply or topic screen by
 * notifiable type. updateLoadStatus drives the footer's animation state.
 */
package com.calmevel.hyrz.model.message;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.ReviewReplyActivity;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.network.response.NotificationResponse;
import com.calmevel.hyrz.network.response.model.Notification;
import com.calmevel.hyrz.utils.AvatarClickUtils;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.MyLinkMovementMethod;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;
import com.calmevel.hyrz.views.MyTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Used to inflate rows, start activities from item taps and open profiles from avatar taps.
     */
    private Context context;
    /**
     * One card per notification in arrival order; positions in this list match adapter positions,
     * and the footer sits just past its end.
     */
    public List<NotificationCard> list;
    /**
     * Serves as "now" when each row's timestamp is turned into relative text, so times follow the
     * server clock rather than the device clock.
     */
    private Date date;//响应头获取时间
    /**
     * Copied unchanged from the response's meta.more on each setData call.
     */
    public String hasMore;
    /**
     * Paging cursor: after setData it holds the id of the last notification in a full page, or
     * null after a short page.
     */
    public String after_id;
    /**
     * The initial value 1 matches neither LOAD_MORE nor LOAD_END, so the footer's animation is
     * left alone until updateLoadStatus sets one of them.
     */
    private int status = 1;//正在加载，加载全部
    /**
     * Footer states understood by onBindViewHolder: LOAD_MORE starts the footer animation and
     * LOAD_END stops it.
     */
    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;

    public NotificationAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    /**
     * Takes one page of notifications; calls for later pages must carry an "after" request
     * parameter or the list is reset first.
     */
    public void setData(NotificationResponse response) {
        // Read before the list changes, so every row, old and new, is timed against the latest
        // response.
        date = response.headers.getDate("Date");
        hasMore = response.meta.more;
        // Reads the cursor that was sent with this request; it is overwritten below with the
        // cursor for the next page.
        after_id = response.baseRequest.getParams().get("after");
        // A request without "after" is a first page or a refresh, so earlier cards are dropped
        // rather than duplicated.
        if (after_id == null) {
            list.clear();
        }
        //控制footer状态
        if (response.notifications.size() == Integer.valueOf(response.baseRequest.getParams().get("count"))) {
            Notification last = response.notifications.get(response.notifications.size() - 1);
            after_id = last.id;
        } else {
            after_id = null;
        }
        //配置对象
        for (Notification n : response.notifications) {
            NotificationCard card = new NotificationCard(n);
            list.add(card);
        }
        // A full refresh also rebinds the footer, which sits at the new last position.
        notifyDataSetChanged();
    }

    /**
     * Only TYPE_FOOTER gets the footer layout; every other view type, which getItemViewType makes
     * equal to the position, gets the notification row layout.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == NotificationCard.TYPE_FOOTER) {
            return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
        } else {
            return new NotificationItemViewHolder(LayoutInflater.from(context).inflate(R.layout.message_item_viewholder, parent, false));
        }
    }

    /**
     * Fills a notification row or updates the footer. Because holders are reused, each reason
     * branch sets or hides every view it depends on.
     */
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof NotificationItemViewHolder) {
            NotificationItemViewHolder temp = ((NotificationItemViewHolder) holder);
            NotificationCard notificationCard = list.get(position);
            final Notification noti = notificationCard.notification;
            // The listener captures this binding's notification, so a reused holder always opens
            // the profile of the first notifier in its current row; with no notifiers the tap does
            // nothing.
            temp.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!noti.notifiers.isEmpty()) {
                        AvatarClickUtils.clickToMyProfile(context, noti.notifiers.get(0).id);
                    }
                }
            });
            // Undoes a GONE set by the default branch when this holder last showed an unknown
            // reason.
            holder.itemView.setVisibility(View.VISIBLE);
            // Relative time between the response's Date header and the notification's ts, which is
            // parsed as a double and converted by SystemUtils.getTime.
            temp.time.setText(StringUtils.compTime(date, SystemUtils.getTime(Double.valueOf(noti.ts))));
            // Each known reason shows the first notifier's avatar with a reason-specific title.
            // The non-reaction branches clear and hide the reaction container and the avatar grid
            // and show the single avatar, because a topic_reacted binding may have left those
            // visible.
            switch (noti.reason) {
                case "topic_replied"://话题被回复
                    if (noti.notifiers.size() > 0) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        temp.title.setText(String.format(MainApplication.getApp().getString(R.string.topic_reply), noti.notifiers.get(0).username));
                        temp.content.setText(StringUtils.textFormat(noti.content.reply.body));
                        temp.content.setOnTouchListener(MyLinkMovementMethod.getInstance());
                        temp.content.setVisibility(View.VISIBLE);
                        temp.container.removeAllViews();
                        temp.container.setVisibility(View.GONE);
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    }
                    break;
                case "topic_favorited"://话题被收藏
                    if (noti.notifiers.size() > 0) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        temp.title.setText(String.format(MainApplication.getApp().getString(R.string.topic_favorited), noti.notifiers.get(0).username, noti.content.topic.title));
                        temp.content.setVisibility(View.GONE);
                        temp.container.removeAllViews();
                        temp.container.setVisibility(View.GONE);
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    }
                    break;
                case "topic_deleted"://删除话题
                    if (noti.notifiers.size() > 0) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        temp.title.setText(context.getString(R.string.topic_delete));
                        temp.content.setText(noti.content.topic.title);
                        temp.content.setVisibility(View.VISIBLE);
                        temp.container.removeAllViews();
                        temp.container.setVisibility(View.GONE);
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    }
                    break;
                case "user_banned"://封
                    if (noti.notifiers.size() > 0) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        temp.title.setText(context.getString(R.string.user_banned));
                        temp.content.setText(String.format(MainApplication.getApp().getString(R.string.user_banned_time), StringUtils.bannedTime(Long.valueOf(noti.content.end_time))));
                        temp.content.setVisibility(View.VISIBLE);
                        temp.container.removeAllViews();
                        temp.container.setVisibility(View.GONE);
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    }
                    break;
                case "mentioned_in_topic"://话题中@
                    if (noti.notifiers.size() > 0) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        // A mention inside a reply shows the reply body as linkable text; a
                        // mention in the topic itself names the topic in the title and hides the
                        // body.
                        if (noti.content.reply != null) {//@人的是回复
                            temp.title.setText(String.format(MainApplication.getApp().getString(R.string.topic_mention_reply), noti.notifiers.get(0).username));
                            temp.content.setText(StringUtils.textFormat(noti.content.reply.body));
                            temp.content.setOnTouchListener(MyLinkMovementMethod.getInstance());
                            temp.content.setVisibility(View.VISIBLE);
                        } else {//@人的是话题
                            temp.title.setText(String.format(MainApplication.getApp().getString(R.string.topic_mention_in_topic), noti.notifiers.get(0).username, noti.content.topic.title));
                            temp.content.setVisibility(View.GONE);
                        }
                        temp.container.removeAllViews();
                        temp.container.setVisibility(View.GONE);
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    }
                    break;
                case "reply_replied"://回复
                    if (noti.notifiers.size() > 0) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        temp.title.setText(String.format(MainApplication.getApp().getString(R.string.reply_reply), noti.notifiers.get(0).username));
                        temp.content.setText(StringUtils.textFormat(noti.content.reply.body));
                        temp.content.setOnTouchListener(MyLinkMovementMethod.getInstance());
                        temp.content.setVisibility(View.VISIBLE);
                        temp.container.removeAllViews();
                        temp.container.setVisibility(View.GONE);
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    }
                    break;
                case "mentioned_in_reply"://回复中@
                    if (noti.notifiers.size() > 0) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        temp.title.setText(String.format(MainApplication.getApp().getString(R.string.reply_mention), noti.notifiers.get(0).username));
                        temp.content.setText(StringUtils.textFormat(noti.content.reply.body));
                        temp.content.setOnTouchListener(MyLinkMovementMethod.getInstance());
                        temp.content.setVisibility(View.VISIBLE);
                        temp.container.removeAllViews();
                        temp.container.setVisibility(View.GONE);
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    }
                    break;
                case "reply_deleted"://回复删除
                    if (noti.notifiers.size() > 0) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        temp.title.setText(context.getString(R.string.reply_delete));
                        temp.content.setText(noti.content.reply.body);
                        temp.content.setVisibility(View.VISIBLE);
                        temp.container.removeAllViews();
                        temp.container.setVisibility(View.GONE);
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    }
                    break;
                case "topic_reacted"://话题喜欢
                    // Reactions switch layouts by notifier count: exactly one shows the single
                    // avatar, more than one shows the grid.
                    if (noti.notifiers.size() == 1) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        temp.title.setText(String.format(MainApplication.getApp().getString(R.string.topic_reaction), noti.notifiers.get(0).username));
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    } else if (noti.notifiers.size() > 1) {
                        // For example, six notifiers give a title built from the first two
                        // usernames and the number 6.
                        temp.title.setText(String.format(MainApplication.getApp().getString(R.string.topic_more_reaction), noti.notifiers.get(0).username, noti.notifiers.get(1).username, noti.notifiers.size()));
                        temp.avatarContainer.setVisibility(View.VISIBLE);
                        temp.avatar.setVisibility(View.GONE);
                        // Fills grid slots in order from the first four notifiers; from the fifth
                        // notifier on, the loop breaks, so at most four avatars appear.
                        for (int i = 0; i < noti.notifiers.size(); i++) {
                            if (i == 0) {
                                temp.avatar_lt.setImageURI(noti.notifiers.get(i).avatar.url);
                            } else if (i == 1) {
                                temp.avatar_rt.setImageURI(noti.notifiers.get(i).avatar.url);
                            } else if (i == 2) {
                                temp.avatar_lb.setImageURI(noti.notifiers.get(i).avatar.url);
                            } else if (i == 3) {
                                temp.avatar_rb.setImageURI(noti.notifiers.get(i).avatar.url);
                            } else {
                                break;
                            }
                        }
                    }
                    // The reaction container is shown even when reactions_count is null, but it is
                    // only rebuilt when counts exist.
                    temp.content.setVisibility(View.GONE);
                    if (noti.content.reactions_count != null) {
                        buildEmjView(temp.container, noti);
                    }
                    temp.container.setVisibility(View.VISIBLE);
                    break;
                case "webmaster":
                    if (noti.notifiers.size() > 0) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        // The title comes straight from a string resource, with no notifier name.
                        temp.title.setText(R.string.web_master);
                        temp.content.setText(StringUtils.textFormat(noti.content.text));
                        temp.content.setOnTouchListener(MyLinkMovementMethod.getInstance());
                        temp.content.setVisibility(View.VISIBLE);
                        temp.container.removeAllViews();
                        temp.container.setVisibility(View.GONE);
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    }
                    break;
                case "topic_moved"://话题位移
                    if (noti.notifiers.size() > 0) {
                        temp.avatar.setImageURI(noti.notifiers.get(0).avatar.url);
                        // The title carries the topic title and the body carries the name of the
                        // board it now belongs to.
                        temp.title.setText(String.format(MainApplication.getApp().getString(R.string.move_topic_title), noti.content.topic.title));
                        temp.content.setText(String.format(MainApplication.getApp().getString(R.string.move_topic_board), noti.content.board.name));
                        temp.content.setVisibility(View.VISIBLE);
                        temp.container.removeAllViews();
                        temp.container.setVisibility(View.GONE);
                        temp.avatarContainer.setVisibility(View.GONE);
                        temp.avatar.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    // Unknown reasons still take a row position but are hidden. The row's click
                    // listener is still set below.
                    holder.itemView.setVisibility(View.GONE);
                    break;
            }
            // The target screen depends on notifiable_type, not on reason; types other than
            // "Reply" and "Topic" make the tap do nothing.
            temp.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the reply screen with the notification id, the reply id and the
                    // reason; "intent_from_noti" marks it as opened from a reply notification.
                    if (noti.notifiable_type.equals("Reply")) {//跳转到回复详情页
                        Intent intent = new Intent();
                        intent.setClass(context, ReviewReplyActivity.class);
                        intent.putExtra("intent_notification_id", noti.id);
                        intent.putExtra("intent_replie_id", noti.notifiable_id);
                        intent.putExtra("intent_noti_reason", noti.reason);
                        // The topic title is optional in the extras, because some reply
                        // notifications carry no topic.
                        if (noti.content.topic != null) {
                            intent.putExtra("intent_topic_name", noti.content.topic.title);
                        }
                        intent.putExtra("intent_from_noti", "reply");

                        context.startActivity(intent);
                    } else if (noti.notifiable_type.equals("Topic")) {
                        Intent intent = new Intent();
                        intent.setClass(context, TopicDetailActivity.class);
                        intent.putExtra("intent_notification_id", noti.id);
                        intent.putExtra("intent_topic_id", noti.notifiable_id);
                        intent.putExtra("intent_noti_reason", noti.reason);
                        context.startActivity(intent);
                    }
                }
            });
        }
        // The footer only reflects status; any other status value leaves its current animation
        // state as it is.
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

    /**
     * 构建emj互动
     */
    private void buildEmjView(ViewGroup parent, Notification body) {
        // Builds reaction chips in a fixed order: thumbsup, thumbsdown, joy, scream, then
        // thinking_face. Each chip is the shared emoji_view layout with only its own icon made
        // visible and its count formatted by collapseNum. Counts of zero or less add no chip. The
        // container is emptied first, because rebinding would otherwise stack chips from earlier
        // rows.
        parent.removeAllViews();
        //点赞数量
        if (body.content.reactions_count.thumbsup > 0) {
            // Inflated without a parent, so the layout's own root parameters are dropped and
            // explicit LayoutParams are given when the chip is added.
            LinearLayout layout = (LinearLayout) LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.emoji_view, null, false);
            layout.findViewById(R.id.publish_detail_show_emoji_thumbsup).setVisibility(View.VISIBLE);
            MyTextView num = (MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num);
            num.setText(StringUtils.collapseNum(body.content.reactions_count.thumbsup));
            layout.setBackgroundResource(R.drawable.emoji_cell_bg);
            num.setTextColor(MainApplication.getApp().getResources().getColor(R.color.light));
            // Only the thumbsup chip has no left margin. Every other chip gets 8dp, even when it
            // ends up first because thumbsup is zero.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            parent.addView(layout, llp);
        }
        //点踩数量
        if (body.content.reactions_count.thumbsdown > 0) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.emoji_view, null, false);
            layout.findViewById(R.id.publish_detail_show_emoji_thumbsdown).setVisibility(View.VISIBLE);
            MyTextView num = (MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num);
            num.setText(StringUtils.collapseNum(body.content.reactions_count.thumbsdown));
            layout.setBackgroundResource(R.drawable.emoji_cell_bg);
            num.setTextColor(MainApplication.getApp().getResources().getColor(R.color.light));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.leftMargin = DisplayMetricsTools.dp2px(8);
            parent.addView(layout, llp);
        }
        //发笑数量
        if (body.content.reactions_count.joy > 0) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.emoji_view, null, false);
            layout.findViewById(R.id.publish_detail_show_emoji_joy).setVisibility(View.VISIBLE);
            MyTextView num = (MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num);
            num.setText(StringUtils.collapseNum(body.content.reactions_count.joy));
            layout.setBackgroundResource(R.drawable.emoji_cell_bg);
            num.setTextColor(MainApplication.getApp().getResources().getColor(R.color.light));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.leftMargin = DisplayMetricsTools.dp2px(8);
            parent.addView(layout, llp);
        }
        //惊吓
        if (body.content.reactions_count.scream > 0) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.emoji_view, null, false);
            layout.findViewById(R.id.publish_detail_show_emoji_scream).setVisibility(View.VISIBLE);
            MyTextView num = (MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num);
            num.setText(StringUtils.collapseNum(body.content.reactions_count.scream));
            layout.setBackgroundResource(R.drawable.emoji_cell_bg);
            num.setTextColor(MainApplication.getApp().getResources().getColor(R.color.light));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.leftMargin = DisplayMetricsTools.dp2px(8);
            parent.addView(layout, llp);
        }
        //思考
        if (body.content.reactions_count.thinking_face > 0) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.emoji_view, null, false);
            layout.findViewById(R.id.publish_detail_show_emoji_thinking).setVisibility(View.VISIBLE);
            MyTextView num = (MyTextView) layout.findViewById(R.id.publish_detail_show_emoji_num);
            num.setText(StringUtils.collapseNum(body.content.reactions_count.thinking_face));
            layout.setBackgroundResource(R.drawable.emoji_cell_bg);
            num.setTextColor(MainApplication.getApp().getResources().getColor(R.color.light));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.leftMargin = DisplayMetricsTools.dp2px(8);
            parent.addView(layout, llp);
        }
    }

    @Override
    public int getItemCount() {
        // One row more than the cards, for the footer, so an empty list still shows the footer
        // alone.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 cards the count is 4: position 3 is the footer, and positions 0 to 2 return 0, 1
        // and 2 as their own view types. Since positions are never negative, they cannot clash
        // with TYPE_FOOTER (-1).
        if (position + 1 == getItemCount()) {
            return NotificationCard.TYPE_FOOTER;
        }
        return position;
    }

    /**
     * 更新loading 状态
     */
    public void updateLoadStatus(int status) {
        // Rebinds every row, not just the footer, so the new status reaches the footer holder.
        this.status = status;
        notifyDataSetChanged();
    }
}
