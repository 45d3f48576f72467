/*
 * Page-request callbacks, by topic id or position; both do nothing by default.
 */
package com.calmevel.hyrz.controller;

public abstract class LoadMoreRequestListener {

    public void onRequestPage(String topic_id) {
    }

    public void onRequestPage(int position) {

    }


}
