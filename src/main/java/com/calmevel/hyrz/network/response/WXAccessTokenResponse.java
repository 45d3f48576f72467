package com.calmevel.hyrz.network.response;

/**
 * @describe : 微信模块请求响应
 */

public class WXAccessTokenResponse extends BaseResponse {

    /*正常返回*/
    public String access_token;         //token接口调用凭证
    /**
     * Lifetime in seconds, received as a string; parse it before doing arithmetic.
     */
    public String expires_in;           //token接口调用凭证超时时间，单位（秒）
    public String refresh_token;        //用户刷新access_token
    public String openid;               //授权用户唯一标识
    public String scope;                //用户授权的作用域
    /**
     * Only present when the app is bound to an open platform account; otherwise null.
     */
    public String unionid;

    /*错误异常返回*/
    public String errcode;//错误码
    /**
     * The error fields are filled instead of the token fields when the call fails; check errcode
     * first.
     */
    public String errmsg;//错误信息

}
