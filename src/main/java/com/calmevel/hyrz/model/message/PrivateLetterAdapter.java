/*
 * Backs a RecyclerView that shows a two-party message thread: a flat list of cards holds the
 * user's own messages, the other side's messages and spacer rows, and one footer row always
 * follows the last card. Index 0 is the newest end, so the first page and older pages are appended
 * at the back, while sent and received messages are inserted at the front; lastTime and sendTime
 * drive the time labels at the old and new ends. Binding shows text, an image, a video thumbnail
 * or an audio bubble. Media comes from the message cache folder, from a local path, or from object
 * storage, which is downloaded in the background and then rebinds the row. A single status field
 * is written both by the footer's load state and by the send progress of the user's newest
 * message.
 */
package com.calmevel.hyrz.model.message;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.model.viewholder.PrivateLetterMeViewHolder;
import com.calmevel.hyrz.model.viewholder.PrivateLetterReceiverViewHolder;
import com.calmevel.hyrz.model.viewholder.SliderViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.MyMessageCard;
import com.calmevel.hyrz.model.viewholder.cards.ReceiverMessageCard;
import com.calmevel.hyrz.model.viewholder.cards.SliderCard;
import com.calmevel.hyrz.network.koalahttp.ExecuteHelper;
import com.calmevel.hyrz.network.response.PrivateMessageResponse;
import com.calmevel.hyrz.network.response.STSResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.network.response.model.Attachment;
import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.network.response.model.User;
import com.calmevel.hyrz.utils.AvatarClickUtils;
import com.calmevel.hyrz.utils.DisplayMetricsTools;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.STSRequestUtils;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;
import com.calmevel.hyrz.utils.ToastUtil;
import com.calmevel.hyrz.utils.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cards in messages map one to one onto adapter positions 0 to size-1. Position size is the
 * footer, which has no card of its own.
 */
public class PrivateLetterAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Timestamp of the oldest message loaded so far, kept as the server's ts string. addMessage
     * and addMoreMessage set it from the last element of each page they receive.
     */
    public String beforeTs;
    /**
     * hasMore holds "true", "false", "offLine", the server's meta.more value or, while a page is on
     * its way, "loading"; never a boolean.
     */
    public String hasMore;
    /**
     * LOAD_MORE and LOAD_END are footer states, read only when the footer is bound; SENDING and
     * SENDSUCCESS are send states, read only when the newest own message is bound. All four share
     * the status field, and a value from one pair matches no case in the other bind, which then
     * keeps its view as it was.
     */
    public static final int LOAD_MORE = 0;
    public static final int SENDING = 1;
    public static final int SENDSUCCESS = 2;
    public static final int LOAD_END = 3;
    /**
     * Adapter-wide send result. addMeMessage copies it into every own card it creates, and reSend
     * moves a message only while it is true. The isSuccess(boolean) method is separate and marks a
     * single card.
     */
    public boolean isSuccess = true;

    private Context context;
    /**
     * Starts as SENDING, so the first own message bound as newest shows its spinner until
     * updateSendStatus changes the value. The footer ignores this value until a load state is
     * stored.
     */
    private int status = SENDING;

    /**
     * Newest first: index 0 is the newest end and the last card is the oldest loaded. Each adding
     * method places spacer cards next to the message cards it adds.
     */
    private List<BaseCard> messages;
    /**
     * ts of the newest message that got a time label at the front. addMessage seeds it from the
     * first page, and addMeMessage and addReplyMessage compare each new message against it.
     */
    double sendTime;
    /**
     * ts of the last message labelled at the old end. Starting at Double.MAX_VALUE makes the first
     * message from addMessage always show its time. Each later, older message shows its time only
     * when its ts is more than 300 below this value.
     */
    double lastTime = Double.MAX_VALUE;
    /**
     * Date header of the latest older-page response, stored only when both meta and that header
     * are present.
     */
    private Date date;
    /**
     * Click handler for audio bubbles, supplied by the owner and attached to both message row
     * types when their holders are created. It gets the attachment, path and duration that binding
     * stores in the view's tags.
     */
    private View.OnClickListener audioClick;

    /**
     * Starts with no cards, so only the footer row is shown until messages are added.
     */
    public PrivateLetterAdapter(Context context, View.OnClickListener audioClick) {
        this.context = context;
        this.audioClick = audioClick;
        messages = new ArrayList<>();
    }

    //添加首次加载消息
    public void addMessage(List<ConversationMessage> messagesDataList) {
        // An empty first page changes nothing and leaves beforeTs and hasMore as they were.
        if (!messagesDataList.isEmpty()) {
            // The page is ordered newest first. Its first ts seeds sendTime for messages later
            // added at the front, and its last ts becomes the cursor for older pages.
            sendTime = Double.valueOf(messagesDataList.get(0).ts);
            beforeTs = messagesDataList.get(messagesDataList.size() - 1).ts;
            // Set to "true" regardless of server metadata, which this method does not receive.
            hasMore = "true";
            // Own and received messages are told apart by comparing each sender id with the id of
            // the stored session user.
            SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
            for (ConversationMessage message : messagesDataList) {
                // The leading spacer goes in only when the list is empty, so calling this again on
                // a filled list appends without one.
                if (messages.isEmpty()) {
                    messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                    notifyItemInserted(0);
                }
                if (message.sender.id.equals(userInfo.id)) {
                    // Example: with lastTime 1000, a ts of 650 gives 350 > 300, so this message
                    // shows its time and lastTime becomes 650; a next ts of 500 gives 150 and no
                    // label. Double.valueOf throws on a ts that is not a number.
                    if (lastTime - Double.valueOf(message.ts) > 300) {
                        lastTime = Double.valueOf(message.ts);
                        messages.add(new MyMessageCard(message, true));
                    } else {
                        messages.add(new MyMessageCard(message, false));
                    }
                    // Each card and its trailing spacer are announced one at a time at the end of
                    // the card list, just ahead of the footer.
                    notifyItemInserted(messages.size() - 1);
                    messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                    notifyItemInserted(messages.size() - 1);
                } else {
                    if (lastTime - Double.valueOf(message.ts) > 300) {
                        lastTime = Double.valueOf(message.ts);
                        messages.add(new ReceiverMessageCard(message, true));
                    } else {
                        messages.add(new ReceiverMessageCard(message, false));
                    }
                    notifyItemInserted(messages.size() - 1);
                    messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                    notifyItemInserted(messages.size() - 1);
                }

            }
        }
    }

    //添加更多消息
    public void addMoreMessage(PrivateMessageResponse privateMessageResponse) {
        // Expects a non-empty page, since both branches below read its last element before the
        // loop runs.
        List<ConversationMessage> messagesDataList = privateMessageResponse.messages;
        // A missing meta block or Date header is treated as offline data: hasMore becomes
        // "offLine", and the cursor still advances to the page's last ts.
        if (privateMessageResponse.meta == null || privateMessageResponse.headers.get("Date") == null) {
            beforeTs = messagesDataList.get(messagesDataList.size() - 1).ts;
            hasMore = "offLine";
        } else {
            // headers.getDate parses the Date header; within this class the result is only stored
            // in date.
            date = privateMessageResponse.headers.getDate("Date");
            hasMore = privateMessageResponse.meta.more;
            // The cursor always moves to the oldest letter shown: the scroll listener asks again
            // whenever the network is up, and a short last page kept as cursor would be added
            // again on every scroll.
            beforeTs = messagesDataList.get(messagesDataList.size() - 1).ts;
        }
        SessionResponse userInfo = PreferencesStore.getInstance().getUserInfo();
        for (ConversationMessage message : messagesDataList) {
            // Adds one spacer ahead of the page's first message. indexOf scans the page from its
            // start for every message in the loop.
            if (messagesDataList.indexOf(message) == 0) {
                messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                notifyItemInserted(messages.size() - 1);
            }
            if (message.sender.id.equals(userInfo.id)) {
                // lastTime carries over from earlier pages, so the label rule continues across the
                // page boundary. A first ts within 300 of the last labelled one gets no time.
                if (lastTime - Double.valueOf(message.ts) > 300) {
                    lastTime = Double.valueOf(message.ts);
                    messages.add(new MyMessageCard(message, true));
                } else {
                    messages.add(new MyMessageCard(message, false));
                }
                notifyItemInserted(messages.size() - 1);
                messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                notifyItemInserted(messages.size() - 1);
            } else {
                if (lastTime - Double.valueOf(message.ts) > 300) {
                    lastTime = Double.valueOf(message.ts);
                    messages.add(new ReceiverMessageCard(message, true));
                } else {
                    messages.add(new ReceiverMessageCard(message, false));
                }
                notifyItemInserted(messages.size() - 1);
                messages.add(new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                notifyItemInserted(messages.size() - 1);
            }
        }
    }

    //添加自己发送的消息
    void addMeMessage(String content, Attachment attachment) {
        // Builds a local copy of the outgoing message from the stored session user. unique_id,
        // made of the content plus the current time, is what reSend later matches on.
        MyMessageCard currentMessage;
        ConversationMessage myMessage = new ConversationMessage();
        myMessage.sender = new User();
        myMessage.text = content;
        myMessage.sender.avatar_url = PreferencesStore.getInstance().getUserInfo().avatar.url;
        myMessage.sender.id = PreferencesStore.getInstance().getUserInfo().id;
        myMessage.unique_id = content + SystemUtils.getCurrentTime();
        // ts is the current time divided by 1000.0 and stored as a string, so it goes through the
        // same Double.valueOf comparisons as server ts values.
        myMessage.ts = String.valueOf(SystemUtils.getCurrentTime() / 1000.0);
        myMessage.attachment = attachment;
        // A plain text message has no attachment. Otherwise the attachment's type string becomes
        // media_type and picks the bind branch.
        if (attachment == null) {
            myMessage.media_type = "text";
        } else {
            myMessage.media_type = attachment.type;
        }
        double currentTime = Double.valueOf(myMessage.ts);
        // Example: with sendTime 1000, a message at 1400 gives 400 > 300, so its card shows the
        // time and sendTime moves to 1400; a second message at 1500 gives 100 and shows none.
        if (currentTime - sendTime > 300) {
            sendTime = currentTime;
            currentMessage = new MyMessageCard(myMessage, true);
        } else {
            currentMessage = new MyMessageCard(myMessage, false);
        }
        // Takes the adapter-wide flag at creation. isSuccess(boolean) can later overwrite it for
        // this card.
        currentMessage.isSuccess = isSuccess;
        // The message is inserted first and the spacer after it, also at 0. That leaves the spacer
        // at index 0 and the new message at index 1, as the user's newest own message, which
        // updateSendStatus and isSuccess look up.
        messages.add(0, currentMessage);
        messages.add(0, new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
        // Rebinds every row, which also reruns the newestMine check for each own row, so the
        // spinner moves from the previous own message to this one.
        notifyDataSetChanged();
    }

    //重发消息
    void reSend(ConversationMessage message) {
        // The message is moved back to the front only while the adapter flag is true. Otherwise
        // the user gets a failure toast and the card stays where it is.
        if (isSuccess) {
            for (BaseCard card : messages) {
                int position = messages.indexOf(card);
                if (card instanceof MyMessageCard) {
                    // Matched by unique_id, the content-plus-time id given in addMeMessage.
                    if (((MyMessageCard) card).message.unique_id.equals(message.unique_id)) {
                        messages.remove(position);
                        notifyItemRemoved(position);
                        // After the removal, the spacer that followed the card slides into the
                        // same index, so it is removed too. Example: in [S, A, S, B, S], removing
                        // B at 3 gives [S, A, S, S], then [S, A, S]; adding B and a spacer at 0
                        // gives [S, B, S, A, S].
                        if (messages.get(position) instanceof SliderCard) {
                            messages.remove(position);
                            notifyItemRemoved(position);
                        }
                        ((MyMessageCard) card).isSuccess = true;
                        messages.add(0, card);
                        notifyItemInserted(0);
                        messages.add(0, new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
                        notifyItemInserted(0);
                        // Leaves the loop right after the list is changed, so the iterator is
                        // never advanced over the modified list.
                        break;
                    }
                }
            }
        } else {
            ToastUtil.show(R.string.send_fail);
        }
    }

    //收到服务器消息
    public void addReplyMessage(ConversationMessage received) {
        // Incoming messages go to the front like own ones and share sendTime with them. When both
        // sides write within 300 of each other, only the first of those messages shows a time.
        ReceiverMessageCard receivedMessage;
        double currentTime = Double.valueOf(received.ts);
        if (currentTime - sendTime > 300) {
            sendTime = currentTime;
            receivedMessage = new ReceiverMessageCard(received, true);
        } else {
            receivedMessage = new ReceiverMessageCard(received, false);
        }
        // The reply is inserted at 0 and then the spacer at 0, leaving the spacer first and the
        // reply at index 1, ahead of any own message. The own message being sent is therefore not
        // always at a fixed index, and newestMine searches for it.
        messages.add(0, receivedMessage);
        notifyItemInserted(0);
        messages.add(0, new SliderCard(DisplayMetricsTools.dp2px(10), R.color.bg));
        notifyItemInserted(0);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type matches no case and returns null.
        BaseViewHolder holder = null;
        switch (viewType) {
            case BaseCard.VIEW_TYPE_PRIVATE_LETTER_RECEIVER:
                // Click handlers are attached once per holder and read the view's tags at click
                // time, so a recycled holder acts on whatever message was bound to it last.
                PrivateLetterReceiverViewHolder privateLetterReceiverViewHolder = new PrivateLetterReceiverViewHolder(LayoutInflater.from(context).inflate(R.layout.private_letter_item, parent, false));
                holder = privateLetterReceiverViewHolder;
                // The time label starts hidden; binding shows it only for cards whose showTime is
                // set.
                privateLetterReceiverViewHolder.send_time.setVisibility(View.GONE);
                privateLetterReceiverViewHolder.iv_w_image.setOnClickListener(imgClick);
                privateLetterReceiverViewHolder.video_view.setOnClickListener(videoClick);
                privateLetterReceiverViewHolder.layout_audio.setOnClickListener(audioClick);
                break;
            case BaseCard.VIEW_TYPE_PRIVATE_LETTER_MY:
                PrivateLetterMeViewHolder privateLetterMeViewHolder = new PrivateLetterMeViewHolder(LayoutInflater.from(context).inflate(R.layout.private_letter_me_item, parent, false));
                holder = privateLetterMeViewHolder;
                privateLetterMeViewHolder.send_time.setVisibility(View.GONE);
                privateLetterMeViewHolder.iv_w_image.setOnClickListener(imgClick);
                privateLetterMeViewHolder.video_view.setOnClickListener(videoClick);
                privateLetterMeViewHolder.layout_audio.setOnClickListener(audioClick);
                break;
            case BaseCard.VIEW_TYPE_SLIDER:
                SliderViewHolder sliderViewHolder = new SliderViewHolder(LayoutInflater.from(context).inflate(R.layout.slider_viewholder, parent, false));
                holder = sliderViewHolder;
                break;
            // The footer type is never stored in messages; getItemViewType returns it for the last
            // position only.
            case BaseCard.TYPE_FOOTER:
                FooterViewHolder footerViewHolder = new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
                holder = footerViewHolder;
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The holder type picks the branch, and the card at the same position is cast to the
        // matching card type, which holds because getItemViewType takes the type from that card.
        // The avatar listener is replaced on every bind so it captures the message at the current
        // position.
        if (holder instanceof PrivateLetterReceiverViewHolder) {
            final ReceiverMessageCard currentMessage = (ReceiverMessageCard) messages.get(position);
            ((PrivateLetterReceiverViewHolder) holder).user_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarClickUtils.clickToMyProfile(context, currentMessage.message.sender.id);
                }
            });
            //设置头像
            ((PrivateLetterReceiverViewHolder) holder).user_icon.setImageURI(currentMessage.message.sender.avatar.url);
            //设置内容
            switch (currentMessage.message.media_type) {
                // Each media branch hides the other three views, since a recycled holder may still
                // show views from a different media type. A media_type outside these four matches
                // no case and leaves the content views as last bound.
                case "text":
                    ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                    ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.GONE);
                    ((PrivateLetterReceiverViewHolder) holder).layout_audio.setVisibility(View.GONE);
                    ((PrivateLetterReceiverViewHolder) holder).text.setVisibility(View.VISIBLE);
                    ((PrivateLetterReceiverViewHolder) holder).text.setText(currentMessage.message.text);
                    break;
                case "image":
                    // The image, video and audio branches need an attachment; without one the
                    // content area is not touched.
                    if (currentMessage.message.attachment != null) {
                        ((PrivateLetterReceiverViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).layout_audio.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setVisibility(View.VISIBLE);
                        // The cache file is named by the attachment key inside the message cache
                        // folder, the same name getMediaFromOss writes to.
                        File file = new File(SDCardUtil.getMessageCache(), currentMessage.message.attachment.key);
                        int margin = DisplayMetricsTools.dp2px(200);
                        // The metadata width and height are strings parsed as integers; a missing
                        // or non-numeric value throws.
                        int width = Integer.valueOf(currentMessage.message.attachment.metadata.width);
                        int height = Integer.valueOf(currentMessage.message.attachment.metadata.height);
                        if (file.exists()) {
                            FrameLayout.LayoutParams imgParams = (FrameLayout.LayoutParams)
                                    ((PrivateLetterReceiverViewHolder) holder).iv_w_image.getLayoutParams();
                            // The longer side is fixed at 200dp and the other side follows the
                            // aspect ratio. Example: 800x400 gives scale 2, width 200dp and height
                            // 100dp; 400x800 gives scale 0.5, height 200dp and width 100dp; a
                            // square takes the else branch and gets 200dp on both sides.
                            float scale = (float) width / (float) height;
                            if (scale > 1) {
                                imgParams.width = margin;
                                imgParams.height = (int) (imgParams.width / scale);
                            } else {
                                imgParams.height = margin;
                                imgParams.width = (int) (imgParams.height * scale);
                            }
                            ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setLayoutParams(imgParams);
                            Uri uri = Uri.parse("file://" + file.getPath());
                            ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setImageURI(uri);
                            ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path,
                                    file.getPath());
                            ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_height, height);
                            ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_width, width);
                        } else {
                            ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setImageURI("");
                            // Clears any picture left by a recycled row, then starts a download;
                            // when it completes, the row is rebound and takes the cached branch
                            // above. The path tag falls back to attachment.path, and when that is
                            // null imgClick ignores the tap.
                            getMediaFromOss(currentMessage.message.attachment.key, position);
                            ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path,
                                    currentMessage.message.attachment.path);
                        }
                    }
                    break;
                case "video":
                    if (currentMessage.message.attachment != null) {
                        ((PrivateLetterReceiverViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).layout_audio.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).video_view.setThumb("");
                        // Video rows show only a thumbnail. The key with ".mp4" swapped for ".jpg"
                        // names the thumbnail both in the cache and on the server.
                        String key = currentMessage.message.attachment.key.replace(".mp4", ".jpg");
                        File file = new File(SDCardUtil.getMessageCache(), key);
                        int width = Integer.valueOf(currentMessage.message.attachment.metadata.width);
                        int height = Integer.valueOf(currentMessage.message.attachment.metadata.height);
                        float scale = (float) width / (float) height;
                        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams)
                                ((PrivateLetterReceiverViewHolder) holder).video_view.getLayoutParams();
                        // The frame uses fixed pixel sizes, 640x480 for landscape and 480x640
                        // otherwise, not the video's own size. A square video counts as portrait.
                        if (scale > 1) {
                            videoParams.width = 640;
                            videoParams.height = 480;
                        } else {
                            videoParams.height = 640;
                            videoParams.width = 480;
                        }
                        // Lookup order: the cached thumbnail, then a thumbnail beside the local
                        // video path, then a download.
                        if (file.exists()) {
                            ((PrivateLetterReceiverViewHolder) holder).video_view.setLayoutParams(videoParams);
                            ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.VISIBLE);
                            ((PrivateLetterReceiverViewHolder) holder).video_view.setThumb(file.getPath());
                            ((PrivateLetterReceiverViewHolder) holder).video_view.setTag(R.id.icc_tag_video,
                                    currentMessage.message.attachment);
                            ((PrivateLetterReceiverViewHolder) holder).video_view.setTag(R.id.icc_tag_video_path,
                                    file.getPath());
                        } else {
                            // With a local path, the thumbnail is looked for beside the video file
                            // under the same name ending in .jpg. If that file is absent, nothing
                            // is downloaded and the frame is left as it was.
                            if (currentMessage.message.attachment.path != null) {
                                String filePath = currentMessage.message.attachment.path.replace(".mp4", ".jpg");
                                File video_file = new File(filePath);
                                if (video_file.exists()) {
                                    ((PrivateLetterReceiverViewHolder) holder).video_view.setLayoutParams(videoParams);
                                    ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.VISIBLE);
                                    ((PrivateLetterReceiverViewHolder) holder).video_view.setThumb(video_file.getPath());
                                    ((PrivateLetterReceiverViewHolder) holder).video_view.setTag(R.id.icc_tag_video,
                                            currentMessage.message.attachment);
                                    ((PrivateLetterReceiverViewHolder) holder).video_view.setTag(R.id.icc_tag_video_path,
                                            video_file.getPath());
                                }
                            } else {
                                ((PrivateLetterReceiverViewHolder) holder).video_view.setLayoutParams(videoParams);
                                ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.VISIBLE);
                                // Downloads only the thumbnail; the rebind after it lands takes
                                // the cached branch.
                                getMediaFromOss(key, position);
                            }
                        }
                    }
                    break;
                case "audio":
                    if (currentMessage.message.attachment != null) {
                        ((PrivateLetterReceiverViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                        ((PrivateLetterReceiverViewHolder) holder).video_view.setVisibility(View.GONE);
                        // The audio file itself is cached under its key, unlike video, where only
                        // the thumbnail is.
                        String key = currentMessage.message.attachment.key;
                        File file = new File(SDCardUtil.getMessageCache(), currentMessage.message.attachment.key);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                                ((PrivateLetterReceiverViewHolder) holder).layout_audio.getLayoutParams();
                        // Stays 0 without metadata; the duration text and bubble width then keep
                        // whatever the recycled holder had.
                        int duration = 0;
                        if (currentMessage.message.attachment.metadata != null) {
                            String duration_str = currentMessage.message.attachment.metadata.duration;
                            // Cuts at the dot so that "12.7" becomes "12", since Integer.valueOf
                            // rejects the decimal form.
                            if (duration_str.contains(".")) {
                                int dotIndex = duration_str.indexOf(".");
                                duration_str = duration_str.substring(0, dotIndex);
                            }
                            duration = Integer.valueOf(duration_str);
                            ((PrivateLetterReceiverViewHolder) holder).tv_audio_duration.setText(duration + "''");
                            // The bubble grows 2dp per whole unit of duration from an 80dp base; a
                            // duration of 12 gives dp2px(104).
                            layoutParams.width = DisplayMetricsTools.dp2px(80 + duration * 2);
                        }
                        // Same order as video: cache, then local path, then download. The duration
                        // tag travels with the view for the audio click handler.
                        if (file.exists()) {
                            ((PrivateLetterReceiverViewHolder) holder).layout_audio.setLayoutParams(layoutParams);
                            ((PrivateLetterReceiverViewHolder) holder).layout_audio.setVisibility(View.VISIBLE);
                            ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio,
                                    currentMessage.message.attachment);
                            ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_path,
                                    file.getPath());
                            ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_duration,
                                    duration);
                        } else {
                            if (currentMessage.message.attachment.path != null) {
                                File audioFile = new File(currentMessage.message.attachment.path);
                                if (audioFile.exists()) {
                                    ((PrivateLetterReceiverViewHolder) holder).layout_audio.setLayoutParams(layoutParams);
                                    ((PrivateLetterReceiverViewHolder) holder).layout_audio.setVisibility(View.VISIBLE);
                                    ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio,
                                            currentMessage.message.attachment);
                                    ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_path,
                                            audioFile.getPath());
                                    ((PrivateLetterReceiverViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_duration,
                                            duration);
                                }
                            } else {
                                ((PrivateLetterReceiverViewHolder) holder).layout_audio.setLayoutParams(layoutParams);
                                ((PrivateLetterReceiverViewHolder) holder).layout_audio.setVisibility(View.VISIBLE);
                                getMediaFromOss(key, position);
                            }
                        }
                    }
                    break;
            }

            // Cards built with showTime get a label formatted from their ts; the others hide the
            // label that a recycled holder may still show.
            if (currentMessage.showTime) {
                ((PrivateLetterReceiverViewHolder) holder).send_time.setVisibility(View.VISIBLE);
                ((PrivateLetterReceiverViewHolder) holder).send_time.setText(
                        StringUtils.sendTime(SystemUtils.getTime(Double.valueOf(currentMessage.message.ts))));
            } else {
                ((PrivateLetterReceiverViewHolder) holder).send_time.setVisibility(View.GONE);
            }
        } else if (holder instanceof SliderViewHolder) {
            // Spacer height and colour come from the card; every spacer this adapter creates is
            // dp2px(10) high.
            ViewGroup.LayoutParams layoutParams = ((SliderViewHolder) holder).sliderView.getLayoutParams();
            layoutParams.height = messages.get(position).dividerHeight;
            ((SliderViewHolder) holder).sliderView.setBackgroundColor(messages.get(position).dividerColor);
            ((SliderViewHolder) holder).sliderView.setLayoutParams(layoutParams);
        } else if (holder instanceof PrivateLetterMeViewHolder) {
            // Own messages follow the receiver branch with three differences: the avatar comes
            // from the stored session user, images also try attachment.path before downloading,
            // and the row carries the failure marker and send spinner. The text is set before the
            // switch for every media type; the text branch sets it again and the other branches
            // hide the view.
            final MyMessageCard currentMessage = (MyMessageCard) messages.get(position);
            ((PrivateLetterMeViewHolder) holder).user_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AvatarClickUtils.clickToMyProfile(context, currentMessage.message.sender.id);
                }
            });
            ((PrivateLetterMeViewHolder) holder).text.setText(currentMessage.message.text);
            ((PrivateLetterMeViewHolder) holder).user_icon.setImageURI(
                    PreferencesStore.getInstance().getUserInfo().avatar.url);
            // An unmatched media_type again leaves the content views as last bound.
            switch (currentMessage.message.media_type) {
                case "text":
                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                    ((PrivateLetterMeViewHolder) holder).video_view.setVisibility(View.GONE);
                    ((PrivateLetterMeViewHolder) holder).layout_audio.setVisibility(View.GONE);
                    ((PrivateLetterMeViewHolder) holder).text.setVisibility(View.VISIBLE);
                    ((PrivateLetterMeViewHolder) holder).text.setText(currentMessage.message.text);
                    break;
                case "image":
                    if (currentMessage.message.attachment != null) {
                        ((PrivateLetterMeViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).video_view.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).layout_audio.setVisibility(View.GONE);
                        File file = new File(SDCardUtil.getMessageCache(), currentMessage.message.attachment.key);
                        int margin = DisplayMetricsTools.dp2px(200);
                        int width = Integer.valueOf(currentMessage.message.attachment.metadata.width);
                        int height = Integer.valueOf(currentMessage.message.attachment.metadata.height);
                        if (file.exists()) {
                            FrameLayout.LayoutParams imgParams = (FrameLayout.LayoutParams) ((PrivateLetterMeViewHolder) holder).iv_w_image.getLayoutParams();
                            float scale = (float) width / (float) height;
                            if (scale > 1) {
                                imgParams.width = margin;
                                imgParams.height = (int) (imgParams.width / scale);
                            } else {
                                imgParams.height = margin;
                                imgParams.width = (int) (imgParams.height * scale);
                            }
                            ((PrivateLetterMeViewHolder) holder).iv_w_image.setLayoutParams(imgParams);
                            ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.VISIBLE);
                            Uri uri = Uri.parse("file://" + file.getPath());
                            ((PrivateLetterMeViewHolder) holder).iv_w_image.setImageURI(uri);
                            ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path,
                                    file.getPath());
                            ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_height, height);
                            ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_width, width);
                        } else {
                            // Second source for an own image: the local file at attachment.path,
                            // sized with the same 200dp rule.
                            if (currentMessage.message.attachment.path != null) {
                                File localFile = new File(currentMessage.message.attachment.path);
                                if (localFile.exists()) {
                                    FrameLayout.LayoutParams imgParams = (FrameLayout.LayoutParams) ((PrivateLetterMeViewHolder) holder).iv_w_image.getLayoutParams();
                                    float scale = (float) width / (float) height;
                                    if (scale > 1) {
                                        imgParams.width = margin;
                                        imgParams.height = (int) (imgParams.width / scale);
                                    } else {
                                        imgParams.height = margin;
                                        imgParams.width = (int) (imgParams.height * scale);
                                    }
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setLayoutParams(imgParams);
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.VISIBLE);
                                    Uri uri = Uri.parse("file://" + localFile.getPath());
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setImageURI(uri);
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path,
                                            localFile.getPath());
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_height, height);
                                    ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_width, width);
                                }
                            } else {
                                // With no local file either, the frame is still sized from the
                                // metadata, so the row has its final size while the download runs.
                                FrameLayout.LayoutParams imgParams = (FrameLayout.LayoutParams) ((PrivateLetterMeViewHolder) holder).iv_w_image.getLayoutParams();
                                float scale = (float) width / (float) height;
                                if (scale > 1) {
                                    imgParams.width = margin;
                                    imgParams.height = (int) (imgParams.width / scale);
                                } else {
                                    imgParams.height = margin;
                                    imgParams.width = (int) (imgParams.height * scale);
                                }
                                ((PrivateLetterMeViewHolder) holder).iv_w_image.setLayoutParams(imgParams);
                                ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.VISIBLE);
                                ((PrivateLetterMeViewHolder) holder).iv_w_image.setImageURI("");
                                // The path tag is cleared, so a tap does nothing until the rebind
                                // after the download sets it.
                                getMediaFromOss(currentMessage.message.attachment.key, position);
                                ((PrivateLetterMeViewHolder) holder).iv_w_image.setTag(R.id.icc_tag_image_path, null);
                            }
                        }
                    }
                    break;
                case "video":
                    if (currentMessage.message.attachment != null) {
                        ((PrivateLetterMeViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).layout_audio.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).video_view.setThumb("");

                        // Same thumbnail rule as the receiver branch: the .jpg key names the
                        // thumbnail to look up and to download.
                        String key = currentMessage.message.attachment.key.replace(".mp4", ".jpg");
                        File file = new File(SDCardUtil.getMessageCache(), key);
                        int width = Integer.valueOf(currentMessage.message.attachment.metadata.width);
                        int height = Integer.valueOf(currentMessage.message.attachment.metadata.height);
                        float scale = (float) width / (float) height;
                        FrameLayout.LayoutParams videoParams = (FrameLayout.LayoutParams) ((PrivateLetterMeViewHolder) holder).video_view.getLayoutParams();
                        if (scale > 1) {
                            videoParams.width = 640;
                            videoParams.height = 480;
                        } else {
                            videoParams.height = 640;
                            videoParams.width = 480;
                        }
                        if (file.exists()) {
                            ((PrivateLetterMeViewHolder) holder).video_view.setLayoutParams(videoParams);
                            ((PrivateLetterMeViewHolder) holder).video_view.setVisibility(View.VISIBLE);
                            ((PrivateLetterMeViewHolder) holder).video_view
                                    .setThumb(file.getPath());

                            ((PrivateLetterMeViewHolder) holder).video_view
                                    .setTag(R.id.icc_tag_video, currentMessage.message.attachment);
                            ((PrivateLetterMeViewHolder) holder).video_view
                                    .setTag(R.id.icc_tag_video_path, file.getPath());

                        } else {
                            if (currentMessage.message.attachment.path != null) {
                                String filePath = currentMessage.message.attachment.path.replace(".mp4", ".jpg");
                                File video_file = new File(filePath);
                                if (video_file.exists()) {
                                    ((PrivateLetterMeViewHolder) holder).video_view.setLayoutParams(videoParams);
                                    ((PrivateLetterMeViewHolder) holder).video_view.setVisibility(View.VISIBLE);
                                    ((PrivateLetterMeViewHolder) holder).video_view
                                            .setThumb(video_file.getPath());

                                    ((PrivateLetterMeViewHolder) holder).video_view
                                            .setTag(R.id.icc_tag_video, currentMessage.message.attachment);
                                    ((PrivateLetterMeViewHolder) holder).video_view
                                            .setTag(R.id.icc_tag_video_path, video_file.getPath());

                                }
                            } else {
                                ((PrivateLetterMeViewHolder) holder).video_view.setLayoutParams(videoParams);
                                ((PrivateLetterMeViewHolder) holder).video_view.setVisibility(View.VISIBLE);
                                getMediaFromOss(key, position);
                            }
                        }
                    }
                    break;
                case "audio":
                    if (currentMessage.message.attachment != null) {
                        ((PrivateLetterMeViewHolder) holder).text.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).iv_w_image.setVisibility(View.GONE);
                        ((PrivateLetterMeViewHolder) holder).video_view.setVisibility(View.GONE);
                        String key = currentMessage.message.attachment.key;
                        File file = new File(SDCardUtil.getMessageCache(), currentMessage.message.attachment.key);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
                                ((PrivateLetterMeViewHolder) holder).layout_audio.getLayoutParams();
                        int duration = 0;
                        if (currentMessage.message.attachment.metadata != null) {
                            String duration_str = currentMessage.message.attachment.metadata.duration;
                            if (duration_str.contains(".")) {
                                int dotIndex = duration_str.indexOf(".");
                                duration_str = duration_str.substring(0, dotIndex);
                            }
                            duration = Integer.valueOf(duration_str);
                            ((PrivateLetterMeViewHolder) holder).tv_audio_duration.setText(duration + "''");
                            layoutParams.width = DisplayMetricsTools.dp2px(80 + duration * 2);
                        }
                        if (file.exists()) {
                            ((PrivateLetterMeViewHolder) holder).layout_audio.setLayoutParams(layoutParams);
                            ((PrivateLetterMeViewHolder) holder).layout_audio.setVisibility(View.VISIBLE);
                            ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio,
                                    currentMessage.message.attachment);
                            ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_path,
                                    file.getPath());
                            ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_duration,
                                    duration);
                        } else {
                            if (currentMessage.message.attachment.path != null) {
                                File audioFile = new File(currentMessage.message.attachment.path);
                                if (audioFile.exists()) {
                                    ((PrivateLetterMeViewHolder) holder).layout_audio.setLayoutParams(layoutParams);
                                    ((PrivateLetterMeViewHolder) holder).layout_audio.setVisibility(View.VISIBLE);
                                    ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio,
                                            currentMessage.message.attachment);
                                    ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_path,
                                            audioFile.getPath());
                                    ((PrivateLetterMeViewHolder) holder).layout_audio.setTag(R.id.icc_tag_audio_duration,
                                            duration);
                                }
                            } else {
                                ((PrivateLetterMeViewHolder) holder).layout_audio.setLayoutParams(layoutParams);
                                ((PrivateLetterMeViewHolder) holder).layout_audio.setVisibility(View.VISIBLE);
                                getMediaFromOss(key, position);
                            }
                        }
                    }
                    break;
            }
            if (currentMessage.showTime) {
                ((PrivateLetterMeViewHolder) holder).send_time.setVisibility(View.VISIBLE);
                ((PrivateLetterMeViewHolder) holder).send_time.setText(
                        StringUtils.sendTime(SystemUtils.getTime(Double.valueOf(currentMessage.message.ts))));
            } else {
                ((PrivateLetterMeViewHolder) holder).send_time.setVisibility(View.GONE);
            }
            // The failure marker mirrors the card's isSuccess, which is set by addMeMessage,
            // reSend or isSuccess(boolean).
            if (((MyMessageCard) messages.get(position)).isSuccess) {
                ((PrivateLetterMeViewHolder) holder).send_failure.setVisibility(View.GONE);
            } else {
                ((PrivateLetterMeViewHolder) holder).send_failure.setVisibility(View.VISIBLE);
            }
            ((PrivateLetterMeViewHolder) holder).send_failure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the marker only asks for confirmation. The resend itself is left to
                    // whatever handles the posted event.
                    reSendMessage(currentMessage.message);
                }
            });
            // The progress spinner depends on the shared status, and only the user's newest own
            // message, unless marked failed, is considered. All other rows always hide it.
            if (position == newestMine() && currentMessage.isSuccess) {
                // Only SENDING and SENDSUCCESS change the spinner; a load state in status matches
                // neither and leaves it as the holder had it.
                switch (status) {
                    case SENDING:
                        ((PrivateLetterMeViewHolder) holder).progress.setVisibility(View.VISIBLE);
                        break;
                    case SENDSUCCESS:
                        ((PrivateLetterMeViewHolder) holder).progress.setVisibility(View.GONE);
                        break;
                }
            } else {
                ((PrivateLetterMeViewHolder) holder).progress.setVisibility(View.GONE);
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // The footer animates while status is LOAD_MORE and stops at LOAD_END; the send states
            // match neither case and leave it unchanged.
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
        // One extra row for the footer, so an empty adapter still has one item.
        return messages.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 cards, getItemCount is 6 and position 5 is the footer; positions 0 to 4
        // take the type stored in their card.
        return position + 1 == getItemCount() ? BaseCard.TYPE_FOOTER : messages.get(position).type;
    }

    /**
     * Position messages.size() is the footer, so only that row is rebound to show the new load
     * state.
     */
    public void updateLoadStatus(int status) {
        this.status = status;
        notifyItemChanged(messages.size());
    }

    /**
     * Stores a send state and rebinds the newest own row. When the list has no own message, the
     * status is still stored but no row is rebound.
     */
    public void updateSendStatus(int status) {
        this.status = status;
        // The user's newest own message is the one being sent, under the leading spacer or under
        // a reply that came meanwhile.
        int position = newestMine();
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Marks the newest own card as sent or failed and rebinds it. The rebind shows or hides its
     * failure marker, and for a failed card it also hides the spinner.
     */
    public void isSuccess(boolean isSuccess) {
        // The card is the user's newest own message, at index 1 right after addMeMessage or
        // reSend, and further down once a reply is added at the top.
        int position = newestMine();
        if (position != -1) {
            MyMessageCard tmp = (MyMessageCard) messages.get(position);
            tmp.isSuccess = isSuccess;
            notifyItemChanged(position);
        }
    }

    /**
     * Index of the user's newest own message, or -1 when the list holds none.
     */
    private int newestMine() {
        // Scans from the newest end, so the first own card found is the newest. Example: [S, R, S,
        // M, S] returns 3.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i) instanceof MyMessageCard) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the full-size image screen with the path and size stored in tags during binding. A row
     * without a path tag, such as an own image still downloading, ignores the tap.
     */
    private View.OnClickListener imgClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag(R.id.icc_tag_image_path) != null) {
                String imagePath = (String) v.getTag(R.id.icc_tag_image_path);
                int width = (Integer) v.getTag(R.id.icc_tag_image_width);
                int height = (Integer) v.getTag(R.id.icc_tag_image_height);
                Intent intent = new Intent();
                intent.setClass(context, PrivateLetterImageActivity.class);
                intent.putExtra("intent_img_path", imagePath);
                intent.putExtra("intent_img_width", width);
                intent.putExtra("intent_img_height", height);
                // The tapped view becomes the shared element of a transition named "picture"; the
                // cast needs context to be an Activity.
                ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        (Activity) context, v, "picture"
                );
                // If the animated start throws for any reason, the same intent is started again
                // without the transition.
                try {
                    ActivityCompat.startActivity(context, intent, optionsCompat.toBundle());
                } catch (Exception e) {
                    e.printStackTrace();
                    context.startActivity(intent);
                }
            }
        }
    };

    private View.OnClickListener videoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only thumbnails found on disk carry the attachment tag. The attachment and thumbnail
            // path go to the video screen as extras.
            if (v.getTag(R.id.icc_tag_video) != null) {
                Attachment video = (Attachment) v.getTag(R.id.icc_tag_video);
                String videoPath = (String) v.getTag(R.id.icc_tag_video_path);
                Intent intent = new Intent();
                intent.setClass(context, PrivateLetterVideoActivity.class);
                intent.putExtra("intent_video_attachment", video);
                intent.putExtra("intent_video_path", videoPath);
                context.startActivity(intent);
            }
        }
    };

    private void reSendMessage(final ConversationMessage message) {
        // Asks the user to confirm. Confirming posts a ReSendMessageEvent with the original
        // message on the default EventBus; the back button only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.re_send)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EventBus.getDefault().post(new ReSendMessageEvent(message));
                    }
                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Fetches one object by key and writes it to the message cache under the same key. It returns
     * at once: the credential step runs on a background worker and the download itself is
     * asynchronous. Each bind of a row whose media is not cached calls this again, so the same key
     * can be requested more than once.
     */
    private void getMediaFromOss(final String key, final int position) {
        ExecuteHelper.getLogicHelper().executeOnBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        // Object storage credentials are cached in preferences and requested again
                        // (a network call, hence here in the background) when none are stored or
                        // they have expired.
                        STSResponse stsResponse = PreferencesStore.getInstance().getSTSResponse();
                        if (stsResponse == null) {
                            // The stored value is read back right after requestOss, so that call
                            // has to have stored the new credentials before it returns for them to
                            // be used here.
                            STSRequestUtils.requestOss();
                            stsResponse = PreferencesStore.getInstance().getSTSResponse();
                        } else {
                            boolean isExpired = StringUtils.isExpired(stsResponse.expiration);
                            if (isExpired) {
                                STSRequestUtils.requestOss();
                                stsResponse = PreferencesStore.getInstance().getSTSResponse();
                            }
                        }
                        final STSResponse finalStsResponse = stsResponse;
                        // A storage client is built from the temporary credentials on every call.
                        // The object path is the directory name from those credentials, a
                        // separator and the key.
                        final OSSClient ossClient = STSRequestUtils.initClient(stsResponse);
                        GetObjectRequest get = new GetObjectRequest(finalStsResponse.oss_bucket_name,
                                finalStsResponse.oss_dir_name + File.separator + key);

                        ossClient.asyncGetObject(get, new
                                OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                                    @Override
                                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                                        try {
                                            File directory = SDCardUtil.getMessageCache();
                                            // mkdir creates only the last folder level, so the
                                            // folder's parent must already exist.
                                            if (!directory.exists()) {
                                                directory.mkdir();
                                            }
                                            InputStream inputStream = result.getObjectContent();
                                            // The body is copied 1024 bytes at a time into the
                                            // cache file.
                                            byte[] buffer = new byte[1024];
                                            File file = new File(directory, key);
                                            // Rejects any key that would resolve outside the cache
                                            // folder, for instance one containing "..", before any
                                            // file is opened. The input stream is closed first
                                            // because the throw skips the normal close.
                                            if (!isInsideDirectory(directory, file)) {
                                                inputStream.close();
                                                throw new IOException("Invalid file name: " + key);
                                            }
                                            // FileOutputStream creates the file or empties an
                                            // existing one with the same name.
                                            OutputStream outputStream = new FileOutputStream(file);
                                            int len = 0;
                                            while ((len = inputStream.read(buffer)) != -1) {
                                                outputStream.write(buffer, 0, len);
                                            }
                                            outputStream.close();
                                            inputStream.close();

                                            Log.d("download Success", file.getPath());
                                            // This rebinds the row at the position captured when
                                            // the download started, so the newly cached file is
                                            // picked up; the callback runs off the main thread, so
                                            // the rebind is posted to it.
                                            updateFailImg(position);
                                        } catch (IOException e) {
                                            // A failed write or a rejected key is only logged, and
                                            // the row keeps its empty state: what a cut-short
                                            // download left in the cache folder is removed, or the
                                            // next bind would show it as complete.
                                            e.printStackTrace();
                                            File part = new File(SDCardUtil.getMessageCache(), key);
                                            // Deletes only a regular file whose parent is exactly
                                            // the cache folder. Example: key "b.jpg" has the cache
                                            // folder as parent and is removed; key "a/b.jpg" has
                                            // parent cache/a and is kept.
                                            if (part.isFile() && SDCardUtil.getMessageCache().equals(part.getParentFile())) {
                                                part.delete();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(GetObjectRequest request, ClientException clientException,
                                                          ServiceException serviceException) {
                                        // 请求异常
                                        if (clientException != null) {
                                            // 本地异常如网络异常等
                                            clientException.printStackTrace();
                                        }
                                        // Failures are only logged. The row stays empty until it
                                        // is bound again, which starts a new download.
                                        if (serviceException != null) {
                                            // 服务异常
                                            Log.e("ErrorCode", serviceException.getErrorCode());
                                            Log.e("RequestId", serviceException.getRequestId());
                                            Log.e("HostId", serviceException.getHostId());
                                            Log.e("RawMessage", serviceException.getRawMessage());
                                        }
                                    }
                                });
                    }
                });
    }

    private void updateFailImg(final int position) {
        // A new Handler on the main looper is enough here because it only queues this one
        // runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyItemChanged(position);
            }
        });
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // Canonical paths resolve ".", ".." and symbolic links, so a key is judged by where it
        // really points. Adding the separator to the base keeps a sibling such as /data/cache2/x
        // from passing as inside /data/cache, and the folder itself fails too.
        String base = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base + File.separator);
    }
}
