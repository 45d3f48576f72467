/*
 * Sends requests straight through the networking layer and checks how failures become respCode
 * values on the response. An EventBus subscription collects LogoutEvents, so the 401 case can show
 * that none is published when no session is stored. The other two cases map a successful body that
 * is not JSON to PARSER_ERROR, and an address with no listener to NETWORK_ERROR with a matching
 * error code string.
 */
package com.calmevel.hyrz.network;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.controller.LogoutEvent;
import com.calmevel.hyrz.network.koalahttp.KoalaRequestType;
import com.calmevel.hyrz.network.request.BaseRequest;
import com.calmevel.hyrz.network.request.GetUserInfoRequest;
import com.calmevel.hyrz.network.response.GeneralResponse;
import com.calmevel.hyrz.network.response.SessionResponse;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.Backend;

import static org.junit.Assert.assertEquals;

public class RequestLogicTest extends JobTestBase {

    @Test
    public void failuresBecomeRespCodes() {
        // Filled by the subscription and only inspected after send has returned.
        List<Object> logouts = new ArrayList<>();
        EventBus.getDefault().register(new Subscription<LogoutEvent>() {
            @Override
            public void handleMessage(LogoutEvent message) {
                logouts.add(message);
            }
        });
        // 401 without a stored session: no logout (it would have been delivered before the answer)
        assertEquals(401, send(new GetUserInfoRequest(), new Answer<SessionResponse>() { }).respCode);
        assertEquals(0, logouts.size());
        // a 2xx body that is not JSON, and no server at all
        GeneralResponse page = send(new BaseRequest(Backend.BASE_URL + "/post/4", KoalaRequestType.GET), new Answer<GeneralResponse>() { });
        // The /post/4 path answers with a page body that is not JSON, so parsing fails and
        // PARSER_ERROR is reported.
        assertEquals(NetworkConstants.PARSER_ERROR, page.respCode);
        GeneralResponse none = send(new BaseRequest("http://127.0.0.1:9/api", KoalaRequestType.GET), new Answer<GeneralResponse>() { });
        assertEquals(NetworkConstants.NETWORK_ERROR, none.respCode);
        // For network failures respError is filled in as well, and its code is the constant's
        // name.
        assertEquals("NETWORK_ERROR", none.respError.code);
    }
}
