/*
 * Row that holds a MoreWebView found by the webview id, for showing web content inside the list.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MoreWebView;

public class WebViewViewHolder extends BaseViewHolder{
    public MoreWebView webView;

    public WebViewViewHolder(View itemView) {
        super(itemView);
        webView = (MoreWebView)itemView.findViewById(R.id.webview);
    }
}
