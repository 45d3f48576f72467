package com.calmevel.hyrz;

import com.calmevel.hyrz.network.NetworkConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void applicationStartsAndReadsItsManifestValues() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(app, MainApplication.getApp());
        assertNotNull(app.getWxApi());
        // weibo_app_id is numeric, so it reaches the code only through a string resource
        assertEquals("3456789012", app.getWBAppid());
        assertEquals("https://api.weibo.com/oauth2/default.html", app.getWBUrl());
        assertEquals("all", app.getWBScope());
        assertEquals("http://127.0.0.1:18080/api", NetworkConstants.getInstance().getHost());
        assertEquals("ws://127.0.0.1:18081/faye", NetworkConstants.getInstance().getFayeHost());
    }
}
