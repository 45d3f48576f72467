package com.calmevel.hyrz.network.response;

/**
 * @describe : 微博用户信息
 */

public class WBAccessInfoResponse extends BaseResponse {
    /**
     * Weibo user id, kept as a string.
     */
    public String id; //用户ID
    public String screen_name; //用户昵称
    public String avatar_large;//大头像地址
}
