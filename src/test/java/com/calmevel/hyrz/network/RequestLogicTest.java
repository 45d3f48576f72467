package com.calmevel.hyrz.network;

import android.os.Looper;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.controller.LogoutEvent;
import com.calmevel.hyrz.network.handler.RequestLogic;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;
import com.calmevel.hyrz.network.koalahttp.KoalaTaskListener;
import com.calmevel.hyrz.network.request.BaseRequest;
import com.calmevel.hyrz.network.request.BoardsRequest;
import com.calmevel.hyrz.network.request.GetUserInfoRequest;
import com.calmevel.hyrz.network.request.MobileLoginRequest;
import com.calmevel.hyrz.network.request.RepliesRequest;
import com.calmevel.hyrz.network.response.BoardsResponse;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.RepliesResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.network.response.model.Token;
import com.calmevel.hyrz.utils.PreferencesStore;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RequestLogicTest extends JobTestBase {

    @Test
    public void requestReachesServerAndListenerGetsParsedAnswerOnMainThread() {
        AtomicReference<BoardsResponse> boards = new AtomicReference<>();
        AtomicBoolean onMain = new AtomicBoolean();
        new RequestLogic.Builder().setTaskId("boards").setRequest(new BoardsRequest().addParams("page", "1"))
                .setListener(new KoalaTaskListener<BoardsResponse>() {
                    @Override
                    protected void onResponse(BoardsResponse result) {
                        onMain.set(Looper.myLooper() == Looper.getMainLooper());
                        boards.set(result);
                    }
                }).build().execute();
        await("boards", () -> boards.get() != null);
        assertTrue(onMain.get());
        assertEquals(0, boards.get().respCode);
        assertEquals(3, boards.get().boards.size());
        assertTrue(boards.get().headers.getDate("Date") != null);

        // A null parameter (the first page has no "after") is kept for the caller but not sent.
        RepliesResponse replies = send(new RepliesRequest("4").addParams("after", null).addParams("count", "10"),
                new Answer<RepliesResponse>() { });
        assertEquals(0, replies.respCode);
        assertTrue(replies.replies.size() > 0);
        assertTrue(replies.baseRequest.getParams().containsKey("after"));
        assertNull(replies.baseRequest.getParams().get("after"));
    }

    @Test
    public void failuresBecomeRespCodes() {
        List<Object> logouts = new ArrayList<>();
        EventBus.getDefault().register(new Subscription<LogoutEvent>() {
            @Override
            public void handleMessage(LogoutEvent message) {
                logouts.add(message);
            }
        });
        // an error body with a code
        BaseRequest login = new MobileLoginRequest().addParams("phone_number", Forum.USER_PHONE).addParams("password", "wrong");
        SessionResponse wrong = send(login, new Answer<SessionResponse>() { });
        assertEquals(422, wrong.respCode);
        assertEquals("wrong_password", wrong.respError.code);
        // 401 without a stored session: no logout (it would have been delivered before the answer)
        assertEquals(401, send(new GetUserInfoRequest(), new Answer<SessionResponse>() { }).respCode);
        assertEquals(0, logouts.size());
        // 401 with a stored session posts LogoutEvent
        SessionResponse stale = new SessionResponse();
        stale.access_token = new Token();
        stale.access_token.token = "expired";
        PreferencesStore.getInstance().saveSession(stale);
        assertEquals(401, send(new GetUserInfoRequest(), new Answer<SessionResponse>() { }).respCode);
        await("logout", () -> !logouts.isEmpty());
        // a 2xx body that is not JSON, and no server at all
        GeneralResponse page = send(new BaseRequest(Backend.BASE_URL + "/post/4", KoalaRequestType.GET), new Answer<GeneralResponse>() { });
        assertEquals(NetworkConstants.PARSER_ERROR, page.respCode);
        GeneralResponse none = send(new BaseRequest("http://127.0.0.1:9/api", KoalaRequestType.GET), new Answer<GeneralResponse>() { });
        assertEquals(NetworkConstants.NETWORK_ERROR, none.respCode);
        assertEquals("NETWORK_ERROR", none.respError.code);
    }
}
