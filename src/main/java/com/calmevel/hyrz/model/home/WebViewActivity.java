/*
 * Modal web page screen: the toolbar shows the "intent_toolbar_titile" extra with a close icon and
 * the page at "intent_web_url" loads in a plain WebView. A WebViewClient keeps every followed link
 * inside this WebView.
 */
package com.calmevel.hyrz.model.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseActivity;
import com.calmevel.hyrz.views.MyToolbar;

public class WebViewActivity extends BaseActivity {
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        MyToolbar toolbar = (MyToolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setTitle(getIntent().getStringExtra("intent_toolbar_titile"));
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning false lets this WebView load the link itself instead of handing it to a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("intent_web_url"));
    }
}
