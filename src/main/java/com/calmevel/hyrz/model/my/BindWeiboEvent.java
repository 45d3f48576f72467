/*
 * Event that carries an access token, refresh token and union id through the app's event bus, set
 * once in the constructor.
 */
package com.calmevel.hyrz.model.my;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class BindWeiboEvent implements IEvent{

    public String access_token;
    public String refresh_token;
    public String unionid;

    public BindWeiboEvent(String accessToken, String refreshToken, String unionId) {
        this.access_token  = accessToken;
        this.refresh_token  = refreshToken;
        this.unionid = unionId;
    }
}
