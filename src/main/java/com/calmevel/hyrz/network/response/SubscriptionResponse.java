/*
 * Holds subscription strings in a list that starts empty.
 */
package com.calmevel.hyrz.network.response;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionResponse extends BaseResponse {
    public List<String> subscriptions=new ArrayList<>();
}
