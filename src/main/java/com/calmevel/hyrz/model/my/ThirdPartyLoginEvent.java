/*
 * Event-bus IEvent data holder that carries a login method code, access and refresh tokens, a
 * unionid, a nickname and a header URL, all set once by the constructor.
 */
package com.calmevel.hyrz.model.my;

import com.calmevel.hyrz.utils.eventbus.IEvent;

public class ThirdPartyLoginEvent implements IEvent {

    public int method;
    public String access_token;
    public String refresh_token;
    public String unionid;
    /**
     * nickname and headerUrl are package-private, so only classes in this package can read them
     * directly.
     */
    String nickname;
    String headerUrl;

    public ThirdPartyLoginEvent(int method, String accessToken, String refreshToken, String unionid, String nickname, String headerUrl) {
        this.method = method;
        access_token = accessToken;
        refresh_token = refreshToken;
        this.unionid = unionid;
        this.nickname = nickname;
        this.headerUrl = headerUrl;
    }

}
