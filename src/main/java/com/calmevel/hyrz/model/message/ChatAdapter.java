/*
 * Binds each Conversation to a chat row: partner avatar and name, the time since the top message,
 * a text preview or a bracketed label for media, and an unread badge. The isShow flag, set by
 * ChatFragment, can hide every badge at once. clearMessageRead resets one conversation's unread
 * count in ConversationDatabase and then rebinds all rows. Tapping a row opens
 * PrivateLetterActivity. An empty list at construction posts NoMessageEvent at once, so a listener
 * registered later misses it.
 */
package com.calmevel.hyrz.model.message;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.network.response.model.Conversation;
import com.calmevel.hyrz.persistence.ConversationDatabase;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.eventbus.EventBus;

import java.util.Date;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatItemViewHolder> {

    /**
     * Public so ChatFragment can swap in a fresh list from ConversationStore before rebinding.
     */
    public List<Conversation> list;
    private Context context;
    /**
     * When false, no row shows its unread badge, whatever its count.
     */
    private boolean isShow = true;

    public ChatAdapter(Context c, List<Conversation> list) {
        this.list = list;
        this.context = c;
        if (list.isEmpty()) {
            EventBus.getDefault().post(new NoMessageEvent());
        }
    }

    @Override
    public ChatItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatItemViewHolder(LayoutInflater
                .from(MainApplication.getApp()).inflate(R.layout.chat_item_viewholder, parent, false));
    }

    @Override
    public void onBindViewHolder(ChatItemViewHolder holder, int position) {
        final Conversation conversation = list.get(position);
        holder.avatar.setImageURI(conversation.partner.avatar.url);
        holder.name.setText(conversation.partner.username);
        //通过服务器返回的时间戳算出差异时间
        holder.time.setText(StringUtils.compTime(new Date(System.currentTimeMillis()), (long) (Double.valueOf(conversation.top_message.ts) * 1000)));
        String userId = PreferencesStore.getInstance().getUserInfo().id;
        // The badge needs a non-zero count, a top message sent by someone other than the stored
        // user, and isShow true; otherwise it is hidden, which also resets reused rows.
        if (conversation.unread_count != 0 && !conversation.top_message.sender.id.equals(userId)&& isShow) {
            holder.tv_unread_count.setVisibility(View.VISIBLE);
            holder.tv_unread_count.setText(String.valueOf(conversation.unread_count));
        } else {
            holder.tv_unread_count.setVisibility(View.GONE);
        }

        // Only "text" shows the message itself; other known types show a fixed label, and any
        // other value shows the unknown label.
        switch (conversation.top_message.media_type) {
            case "text":
                holder.content.setText(conversation.top_message.text);
                break;
            case "image":
                holder.content.setText("[图片]");
                break;
            case "video":
                holder.content.setText("[视频]");
                break;
            case "audio":
                holder.content.setText("[语音]");
                break;
            case "location":
                holder.content.setText("[位置]");
                break;
            default:
                holder.content.setText("[未知消息]");
        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,PrivateLetterActivity.class);
                intent.putExtra("intent_pl_username",conversation.partner.username);
                intent.putExtra("intent_pl_channel",conversation.channel);
                // The adapter position goes along as an extra, alongside the partner name and
                // channel.
                intent.putExtra("intent_pl_position",position);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * 点击红点消失
     */
    void clearMessageRead(int position, boolean isShow) {
        // -1 is treated as no row and leaves everything unchanged.
        if (position != -1) {
            //点击后更新总的消息数量
            ConversationDatabase.clearUnReadCount(list.get(position));
            // every row is bound again, as rows bound while the chat was open hid their counts
            this.isShow = isShow;
            notifyDataSetChanged();
        }
    }

    void isShow(boolean isShow) {
        this.isShow = isShow;
        notifyDataSetChanged();
    }

}
