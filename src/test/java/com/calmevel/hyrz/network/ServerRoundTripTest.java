package com.calmevel.hyrz.network;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.model.message.ChatEvent;
import com.calmevel.hyrz.network.request.GetUserInfoRequest;
import com.calmevel.hyrz.network.request.MobileLoginRequest;
import com.calmevel.hyrz.network.request.PublishReplyRequest;
import com.calmevel.hyrz.network.request.PublishTopicRequest;
import com.calmevel.hyrz.network.request.RepliesRequest;
import com.calmevel.hyrz.network.request.TopicsRequest;
import com.calmevel.hyrz.network.response.PublishReplyResponse;
import com.calmevel.hyrz.network.response.RepliesResponse;
import com.calmevel.hyrz.network.response.STSResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.network.response.TopicDetailResponse;
import com.calmevel.hyrz.network.response.TopicsResponse;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.STSRequestUtils;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The app's own requests against the backend stand-in get the answers its screens expect. */
public class ServerRoundTripTest extends JobTestBase {

    @Test
    public void loginGivesASessionWhoseTokenIsAccepted() {
        SessionResponse session = send(new MobileLoginRequest().addParams("phone_number", Forum.USER_PHONE)
                .addParams("password", Forum.USER_PASSWORD), new Answer<SessionResponse>() { });
        assertEquals(0, session.respCode);
        PreferencesStore.getInstance().saveSession(session);
        SessionResponse me = send(new GetUserInfoRequest(), new Answer<SessionResponse>() { });
        assertEquals(0, me.respCode);
        assertEquals(Forum.USER_ID, me.id);
    }

    @Test
    public void publishedTopicIsListedAndReadBackWithItsReplies() {
        logIn(Forum.USER_PHONE);
        TopicDetailResponse topic = send(new PublishTopicRequest("1").addParams("title", "Round trip")
                .addParams("body", "<p>hello there</p>"), new Answer<TopicDetailResponse>() { });
        assertEquals(0, topic.respCode);
        PublishReplyResponse reply = send(new PublishReplyRequest(topic.id).addParams("body", "first answer"),
                new Answer<PublishReplyResponse>() { });
        assertEquals(0, reply.respCode);
        TopicsResponse latest = send(new TopicsRequest().addParams("type", "latest").addParams("page", "1")
                .addParams("per_page", "10"), new Answer<TopicsResponse>() { });
        assertEquals(topic.id, latest.topics.get(0).id);
        RepliesResponse replies = send(new RepliesRequest(topic.id).addParams("count", "10"), new Answer<RepliesResponse>() { });
        assertEquals("first answer", replies.replies.get(0).body);
    }

    @Test
    public void privateMessageReachesThePartnersChannel() throws Exception {
        List<ChatEvent> chats = new ArrayList<>();
        EventBus.getDefault().register(new Subscription<ChatEvent>() {
            @Override
            public void handleMessage(ChatEvent message) {
                chats.add(message);
            }
        });
        logIn(Forum.USER_PHONE);
        await("socket subscribed", () -> Backend.subscribed("/users/" + Forum.USER_ID));
        // the partner's phone sends the letter
        String bobToken = new org.json.JSONObject(Backend.sessionJson(Forum.BOB_PHONE)).getJSONObject("access_token").getString("token");
        Request post = new Request.Builder().url(Backend.BASE_URL + "/api/v1/conversations/D" + Forum.USER_ID + "/messages")
                .header("Authorization", "Bearer " + bobToken)
                .post(new FormBody.Builder().add("media_type", "text").add("text", "hi alice").add("unique_id", "u1").build()).build();
        try (Response response = new OkHttpClient().newCall(post).execute()) {
            assertEquals(200, response.code());
        }
        // (the conversations fetched on connect may come as ChatEvents too)
        await("letter", () -> chats.stream().anyMatch(c -> "hi alice".equals(c.message.text)));
        assertEquals(Forum.BOB_ID, chats.stream().filter(c -> "hi alice".equals(c.message.text)).findFirst().get().message.sender.id);
    }

    @Test
    public void objectPutIsGotBack() throws Exception {
        logIn(Forum.USER_PHONE);
        STSResponse sts = STSRequestUtils.requestOss();
        OSSClient client = STSRequestUtils.initClient(sts);
        File file = new File(MainApplication.getApp().getCacheDir(), "note.jpg");
        byte[] bytes = "not really a jpeg".getBytes("UTF-8");
        Files.write(file.toPath(), bytes);
        String key = sts.oss_dir_name + "/note.jpg";
        assertEquals(200, client.putObject(new PutObjectRequest(sts.oss_bucket_name, key, file.getPath())).getStatusCode());
        try (InputStream in = client.getObject(new GetObjectRequest(sts.oss_bucket_name, key)).getObjectContent()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            assertArrayEquals(bytes, out.toByteArray());
        }
    }
}
