/*
 * Event carrying an access token, refresh token and union id through the app's event bus, copied
 * straight from the constructor.
 */
package com.calmevel.hyrz.model.my;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class BindWxEvent implements IEvent{

    public String access_token;
    public String refresh_token;
    public String unionid;

    public BindWxEvent(String accessToken, String refreshToken, String unionId) {
        this.access_token  = accessToken;
        this.refresh_token  = refreshToken;
        this.unionid = unionId;
    }
}
