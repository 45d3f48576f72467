/*
 * Shares a topic through the toolbar's share dialog to three targets and inspects the request each
 * SDK entry point received last. The WeChat session and timeline scenes carry the topic's /post/
 * link; the session share also carries the title, description and a thumbnail. The Weibo request
 * carries the link, the title as text and a thumbnail. The static lastShared fields are cleared
 * first so that no earlier value can satisfy the checks. The first Weibo share also leaves a token
 * that AccessTokenKeeper can read back.
 */
package com.calmevel.hyrz.topic;

import android.app.Dialog;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.home.TopicDetailActivity;
import com.calmevel.hyrz.utils.AccessTokenKeeper;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareStandIn;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;

import static org.junit.Assert.*;

/** J22: share a topic to a WeChat friend, to WeChat moments and to Weibo. */
public class ShareTest extends TopicTestBase {

    /**
     * performClick returns true only if the target row has a click listener.
     */
    private static void share(TopicDetailActivity detail, int target) {
        menu(detail, R.id.action_share);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertTrue(popup.findViewById(target).performClick());
    }

    @Test
    public void shareToWeChatAndWeibo() {
        WXApiStandIn.lastShared = null;
        WeiboShareStandIn.lastShared = null;
        // The shared link is the topic's web address, built the same way as the body's topic
        // links.
        String link = Backend.BASE_URL + "/post/" + topic("Board rules").id;
        TopicDetailActivity detail = openFromHome("Board rules");

        share(detail, R.id.layout_share_wx_friend);
        SendMessageToWX.Req friend = WXApiStandIn.lastShared;
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertEquals(link, ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
        assertEquals("Board rules", friend.message.title);
        assertEquals("Be kind and stay on topic.", friend.message.description);
        // Only checks that a thumbnail was produced, not its content.
        assertTrue(friend.message.thumbData.length > 0);

        share(detail, R.id.layout_share_wx_moment);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXApiStandIn.lastShared.scene);
        assertEquals(link, ((WXWebpageObject) WXApiStandIn.lastShared.message.mediaObject).webpageUrl);

        // the first Weibo share signs in and keeps the token for the next one
        assertNull(AccessTokenKeeper.readAccessToken(detail));
        share(detail, R.id.layout_share_wb);
        SendMultiMessageToWeiboRequest weibo = (SendMultiMessageToWeiboRequest) WeiboShareStandIn.lastShared;
        assertEquals(link, weibo.multiMessage.mediaObject.actionUrl);
        assertEquals("Board rules", weibo.multiMessage.textObject.text);
        assertTrue(weibo.multiMessage.mediaObject.thumbData.length > 0);
        assertNotNull(AccessTokenKeeper.readAccessToken(detail).getToken());
    }
}
