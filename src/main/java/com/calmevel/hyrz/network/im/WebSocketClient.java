/*
 * Keeps the app's single Faye connection over an OkHttp WebSocket, along with the local caches it
 * feeds. connect, or the first started screen, runs a subscription request. On success that
 * request fetches OSS credentials, syncs server conversations into ConversationDatabase and
 * ConversationStore, back-fills message history, and opens Faye on the returned channels. Each
 * pushed message is normalized, stored and merged into its conversation, then posted on the
 * EventBus as ChatEvent and PrivateLetterEvent: at once for text, and after the download attempt
 * for image, audio and video. initFaye and the disconnect thread share this object's lock around
 * the faye and call fields.
 */
package com.calmevel.hyrz.network.im;

import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.calmevel.hyrz.model.message.ChatEvent;
import com.calmevel.hyrz.model.message.PrivateLetterEvent;
import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.ExecuteHelper;
import com.calmevel.hyrz.network.koalahttp.KoalaGson;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.koalahttp.OkHttpUtils;
import com.calmevel.hyrz.network.request.ConversationsRequest;
import com.calmevel.hyrz.network.request.HistoryMessageRequest;
import com.calmevel.hyrz.network.request.SubscriptionRequest;
import com.calmevel.hyrz.network.response.ConversationsResponse;
import com.calmevel.hyrz.network.response.PrivateMessageResponse;
import com.calmevel.hyrz.network.response.STSResponse;
import com.calmevel.hyrz.network.response.SubscriptionResponse;
import com.calmevel.hyrz.network.response.model.Conversation;
import com.calmevel.hyrz.network.response.model.ConversationMessage;
import com.calmevel.hyrz.persistence.ConversationDatabase;
import com.calmevel.hyrz.persistence.MessageDatabase;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.SDCardUtil;
import com.calmevel.hyrz.utils.STSRequestUtils;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ws.WebSocketCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariotaku.okfaye.Faye;

public class WebSocketClient {


    private static WebSocketClient instance = null;
    private OkHttpClient client;
    private Request request;
    /**
     * The live socket call and the Faye session on it. initFaye replaces both and the disconnect
     * thread clears both, each under this object's lock.
     */
    private WebSocketCall call;
    private Faye faye;
    private Faye.ErrorListener errorListener = new Faye.ErrorListener() {
        @Override
        public void error(IOException e, int id, String message) {

        }
    };
    /**
     * Handles every frame from each subscribed channel. A message frame carries its
     * ConversationMessage as a JSON string in the message field. A subscribe frame lists further
     * channels to subscribe to with this same callback.
     */
    private Faye.Callback<String> callback = new Faye.Callback<String>() {
        @Override
        public void callback(String response) {
            try {
                JSONObject object = new JSONObject(response);

                String type = object.optString("type");
                String message = object.optString("message");
                if ("message".equals(type)) {
                    ConversationMessage conversationMessage = KoalaGson.fromJson(ConversationMessage.class, message);

                    // Messages that MessageDatabase reports as repeats are dropped before anything
                    // is stored or posted.
                    boolean repeat = MessageDatabase.isRepeat(conversationMessage);
                    if (!repeat && conversationMessage != null) {

                        // Normalizes the ts text so that equal times compare equal as strings:
                        // "1500.100" becomes "1500.1" and "100.00" becomes "100".
                        // ConversationStore.update and the later ts checks compare these strings
                        // with equals.
                        conversationMessage.ts = new BigDecimal(conversationMessage.ts).stripTrailingZeros().toPlainString();
                        ConversationStore.getInstance().update(conversationMessage);
                        List<ConversationMessage> messageList = new ArrayList<>();
                        messageList.add(conversationMessage);

                        MessageDatabase.addMessage(messageList);
                        // true marks a live message, so media messages post their events once the
                        // download ends.
                        loadMedia(conversationMessage, true);

                    }
                } else if ("subscribe".equals(type)) {
                    JSONArray subs = object.optJSONArray("subscriptions");
                    for (int i = 0; i < subs.length(); i++) {
                        subscribe(subs.getString(i));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };


    /**
     * The HTTP client and the Faye host request are built once and reused for every socket that
     * initFaye opens.
     */
    private WebSocketClient() {
        this.client = OkHttpUtils.getInstance().getIMClient();
        this.request = new Request.Builder().url(NetworkConstants.getInstance().getFayeHost()).build();
    }

    public static WebSocketClient getInstance() {
        if (instance == null) {
            synchronized (WebSocketClient.class) {
                if (instance == null) {
                    instance = new WebSocketClient();
                }
            }
        }
        return instance;
    }

    public boolean isConnected() {
        // Only the CONNECTED state counts; any other state, or no Faye yet, does not.
        return faye != null && faye.getState() == Faye.CONNECTED;
    }

    /**
     * 初始化订阅
     */
    public void initSubscription() {
        SubscriptionRequest request = new SubscriptionRequest();
        new RequestLogic.Builder()
                .setTaskId("initSubscription")
                .setRequest(request)
                .setListener(new KoalaTaskListener<SubscriptionResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                    @Override
                    protected void onResponse(SubscriptionResponse result) {
                        // Only on an OK response are credentials requested, conversations synced
                        // and Faye opened on the channels the server returned; any other code
                        // stops the sequence here.
                        if (result.respCode == NetworkConstants.OK) {
                            STSRequestUtils.requestOss();
                            initConversation();
                            initFaye(result.subscriptions);
                        }
                    }
                })
                .build().execute();

    }

    /**
     * 保存首页会话
     */
    public void initConversation() {
        ConversationsRequest r = new ConversationsRequest();
        new RequestLogic.Builder()
                .setTaskId("conversations")
                .setRequest(r)
                .setListener(new KoalaTaskListener<ConversationsResponse>() {
                    @Override
                    protected void onResponse(ConversationsResponse result) {
                        // An empty list skips everything, including the ConversationStore reload
                        // and the history back-fill.
                        if (result.respCode == NetworkConstants.OK && !result.conversations.isEmpty()) {
                            List<String> allChannel = ConversationDatabase.getAllChannel();
                            for (Conversation c : result.conversations) {
                                // A known channel is updated only when its stored ts differs from
                                // the server's top message ts, e.g. stored "100" against server
                                // "120". An unknown channel is inserted as it is.
                                if (allChannel.contains(c.channel)) {
                                    String ts = ConversationDatabase.getTsByChannel(c.channel);
                                    if (!ts.equals(c.getTop_message().ts)) {
                                        ConversationDatabase.updateConversation(c);
                                        // a letter that came while the socket was away: the list
                                        // and the tab dot follow it as they follow a pushed one
                                        EventBus.getDefault().post(new ChatEvent(c.getTop_message()));
                                    }

                                } else {
                                    ConversationDatabase.addOneConversation(c);
                                }
                            }
                            // pushed letters update the conversations held here (ConversationStore.update)
                            ConversationStore.getInstance().initRepo(ConversationDatabase.getAllConversation());
                            // Runs after the loop, so every conversation row, new or updated, is
                            // in the database when history is compared against it.
                            saveMessage();
                        }
                    }
                })
                .build().execute();
    }

    private synchronized void initFaye(List<String> channel) {
        // The user may have logged out while the subscription request was on its way.
        if (PreferencesStore.getInstance().getSession() == null) {
            return;
        }
        // A connection left by an earlier subscription (a connect right after another, or a new
        // session) is closed first, so that every frame arrives once.
        if (faye != null) {
            faye.disconnect();
            call.cancel();
        }
        call = WebSocketCall.create(client, request);
        faye = Faye.create(client, call);
        // The extension carries version v1 and the session token, and it is set on the new Faye
        // before any channel is subscribed.
        FayeExtension extension = new FayeExtension();
        extension.version = "v1";
        extension.accessToken = PreferencesStore.getInstance().getSession().token;
        faye.setExtension(extension);
        faye.setErrorListener(errorListener);
        // Every channel shares the one callback, which reads the frame type itself.
        for (String c : channel) {
            faye.subscribe(c, callback);
        }
    }

    /**
     * Adds a channel to the current session; the callback uses it for the channels a subscribe
     * frame lists.
     */
    public void subscribe(String c) {
        faye.subscribe(c, callback);
    }

    /**
     * The socket lives while any screen of the app is started: the first screen to start connects
     * it and the last one to stop disconnects it.
     */
    private int startedScreens;

    public void screenStarted() {
        // Post-increment: only the step from 0 to 1 connects, so a second screen starting while
        // one is already started does nothing.
        if (startedScreens++ == 0) {
            connect();
        }
    }

    public void screenStopped() {
        // Pre-decrement: only the step from 1 to 0 disconnects.
        if (--startedScreens == 0) {
            disconnect();
        }
    }

    /**
     * Tears down any current session and starts the whole subscription sequence again; with no
     * session nothing happens. The old Faye is closed once, either by the disconnect thread or by
     * initFaye, whichever runs first, because the thread skips a Faye that initFaye has already
     * replaced.
     */
    public void connect() {
        if (PreferencesStore.getInstance().getSession() != null) {
            disconnect();
            initSubscription();
        }
    }

    /**
     * 缓存消息
     */
    private void saveMessage() {
        // For each stored conversation, compares its top message ts with the first cached message
        // of that channel to decide what history to fetch.
        List<Conversation> allConversation = ConversationDatabase.getAllConversation();
        for (Conversation c : allConversation) {
            String topMessageTs = c.top_message.ts;
            // With no cached messages, a page is fetched with no bounds and the top ts as the stop
            // mark.
            if (MessageDatabase.getAllMessage(c.channel, null).isEmpty()) {
                getMessage(c.channel, null, null, topMessageTs);
            } else {
                String currentTs = MessageDatabase.getAllMessage(c.channel, null).get(0).ts;
                // Compared as numbers: a top of "120.5" against a cached "98" fetches messages
                // after 98. When the cached one is as new or newer, nothing is fetched.
                if (Double.valueOf(topMessageTs) > Double.valueOf(currentTs) && !topMessageTs.equals(currentTs)) {
                    getMessage(c.channel, null, currentTs, currentTs);
                }
            }

        }
    }

    /**
     * 拉取消息
     */
    private void getMessage(String channel, String before, String after, String currTs) {
        // Asks for pages of size 30 between the before and after bounds; currTs is the ts at which
        // paging stops.
        HistoryMessageRequest request = new HistoryMessageRequest(channel);
        request.addParams("after", after);
        request.addParams("before", before);
        request.addParams("size", "30");
        new RequestLogic.Builder()
                .setRequest(request)
                .setTaskId("message-" + channel)
                .setListener(new KoalaTaskListener<PrivateMessageResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                    @Override
                    protected void onResponse(PrivateMessageResponse result) {
                        if (result.respCode == NetworkConstants.OK && !result.messages.isEmpty()) {
                            for (ConversationMessage message : result.messages) {
                                // false means history media is downloaded without posting events,
                                // while text messages still post theirs at once.
                                loadMedia(message, false);
                            }
                            // Pages come newest first, so the last message in the page is the
                            // oldest and becomes the next "before" bound.
                            String topTs = result.messages.get(result.messages.size() - 1).ts;
                            // A page whose oldest ts equals after is not saved, and it also ends
                            // the paging below.
                            if (!topTs.equals(after)) {
                                MessageDatabase.addMessage(result.messages);
                            }
                            // Recurses while the page ends past currTs.
                            if (Double.valueOf(topTs) > Double.valueOf(currTs) && !topTs.equals(after)) {
                                // Example: with after and currTs both "100" and a page whose
                                // oldest is "150", the next request has before "150" and after
                                // "100". Paging stops once a page's oldest ts is at or below 100,
                                // or a page comes back empty.
                                getMessage(channel, topTs, currTs, currTs);
                            }

                        }
                    }
                })
                .build().execute();
    }


    /**
     * Runs on its own thread so the socket close does not block the caller; faye and call are
     * cleared there, not at once. The teardown holds the same lock as initFaye and closes only the
     * Faye that was live when it was asked for, so a later one or an already closed one is left.
     */
    public void disconnect() {
        final Faye oldFaye = faye;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (WebSocketClient.this) {
                    if (faye != null && faye == oldFaye) {
                        // Both fields are nulled, so isConnected reports false and a later
                        // initFaye has nothing left to close.
                        faye.disconnect();
                        call.cancel();
                        call = null;
                        faye = null;
                    }
                }
            }
        }).start();

    }

    /**
     * Text posts ChatEvent and PrivateLetterEvent at once, whatever im is. Image and audio
     * download the attachment itself, video downloads only its thumbnail key, and location or any
     * other type does nothing.
     */
    private void loadMedia(ConversationMessage message, boolean im) {
        switch (message.media_type) {
            case "text":
                EventBus.getDefault().post(new ChatEvent(message));
                EventBus.getDefault().post(new PrivateLetterEvent(message.channel, message));
                break;

            case "image":
                getMediaFromOss(message, false, im);
                break;

            case "audio":
                getMediaFromOss(message, false, im);
                break;

            case "video":
                getMediaFromOss(message, true, im);
                break;

            case "location":
                break;
        }
    }


    /**
     * Both paths are canonical, which resolves ".." and links. The separator is appended so that a
     * sibling such as "/cache/msgs/a" does not pass as inside "/cache/msg". A key like "../x"
     * resolves outside the dir and returns false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    private void getMediaFromOss(ConversationMessage message, boolean isVideo, boolean im) {
        // Credentials come from the stored STS response. When none is stored, a fresh request is
        // made and its result used; if that also yields none, the message is neither downloaded
        // nor announced.
        STSResponse stsResponse = PreferencesStore.getInstance().getSTSResponse();
        if (stsResponse == null) {
            stsResponse = STSRequestUtils.requestOss();
            if (stsResponse == null) {
                return;
            }
        } else {

            boolean expired = StringUtils.isExpired(stsResponse.expiration);
            // Once the credentials expire, new ones are requested and then read back from
            // PreferencesStore rather than taken from the call's return value.
            if (expired) {
                STSRequestUtils.requestOss();
                stsResponse = PreferencesStore.getInstance().getSTSResponse();
            }

        }

        STSResponse finalStsResponse = stsResponse;
        OSSClient ossClient = STSRequestUtils.initClient(finalStsResponse);
        ExecuteHelper.getLogicHelper().executeOnBackground(new Runnable() {
            @Override
            public void run() {

                // Video messages fetch the .jpg stored beside the .mp4, so "a/b.mp4" becomes
                // "a/b.jpg". The object name is the credentials' dir name, a slash, then this key.
                String key = isVideo ? message.attachment.key.replace(".mp4", ".jpg") : message.attachment.key;
                GetObjectRequest get = new GetObjectRequest(finalStsResponse.oss_bucket_name, finalStsResponse.oss_dir_name + "/" + key);
                ossClient.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        try {
                            File dir = SDCardUtil.getMessageCache();
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            File file = new File(dir, key);
                            // The key comes from the message, so a key that resolves outside the
                            // cache dir is rejected before any file is opened, and nothing is
                            // written.
                            if (!isInsideDir(dir, file)) {
                                throw new IOException("Invalid attachment key: " + key);
                            }
                            InputStream inputStream = result.getObjectContent();
                            // Copies the object in 1024-byte chunks to a file named by the key,
                            // overwriting any earlier copy.
                            byte[] bs = new byte[1024];
                            OutputStream os = new FileOutputStream(file);
                            int len = -1;
                            while ((len = inputStream.read(bs)) != -1) {
                                os.write(bs, 0, len);
                            }
                            os.flush();
                            os.close();

                            inputStream.close();

                            Log.d("download Success", file.getPath());

                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Placed in finally, so a live message is announced whether or not its
                            // file was saved.
                            if (im) {
                                EventBus.getDefault().post(new ChatEvent(message));
                                EventBus.getDefault().post(new PrivateLetterEvent(message.channel, message));
                            }
                        }


                    }

                    @Override
                    public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {

                        if (clientException != null) {
                            clientException.printStackTrace();
                        }
                        if (serviceException != null) {
                            // 服务异常
                            Log.e("ErrorCode", serviceException.getErrorCode());
                            Log.e("RequestId", serviceException.getRequestId());
                            Log.e("HostId", serviceException.getHostId());
                            Log.e("RawMessage", serviceException.getRawMessage());
                        }
                        // As after a failed save, the message is still shown; its row fetches
                        // the file again itself.
                        if (im) {
                            EventBus.getDefault().post(new ChatEvent(message));
                            EventBus.getDefault().post(new PrivateLetterEvent(message.channel, message));
                        }
                    }
                });

            }
        });


    }
}
