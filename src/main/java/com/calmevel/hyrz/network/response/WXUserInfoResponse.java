package com.calmevel.hyrz.network.response;

import java.util.List;

/**
 * @describe : 微信用户信息
 */

public class WXUserInfoResponse extends BaseResponse {

    //正常返回
    public String openid;//用户的唯一标识
    public String nickname;//用户昵称
    public String sex;//用户的性别，值为1时是男性，值为2时是女性，值为0时是未知
    public String province;//用户个人资料填写的省份
    public String city;//普通用户个人资料填写的城市
    public String country;//国家，如中国为CN
    public String headimgurl;//用户头像，75*75的图片URL
    /**
     * Raw list, so element types are not checked; elements are expected to be strings.
     */
    public List privilege;//用户特权信息，json数组如：微信沃卡用户为chinaunicom
    public String unionid;//用户统一标识，针对一个微信开放平台账号下的应用，同一用户的unionid是唯一的

    /**
     * Not listed in the sample fields above; null if the key is absent.
     */
    public String language;

    //异常错误返回
    public String errcode;


    /**
     * Set only on failure, together with errcode.
     */
    public String errmsg;

}
