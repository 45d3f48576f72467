/*
 * Card holding a raw body string, typed VIEW_TYPE_WEBVIEW, with no divider.
 */
package com.calmevel.hyrz.model.viewholder.cards;

public class WebViewCard extends BaseCard {
    public String body;
    public WebViewCard(String body) {
        super();
        this.type=VIEW_TYPE_WEBVIEW;
        this.body=body;
    }
}
