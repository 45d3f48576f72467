/*
 * Holds a validity flag, defaulting to false, and a code string beside it.
 */
package com.calmevel.hyrz.network.response;

/**
 * @describe : 昵称生成响应
 */

public class NicknameResponse extends BaseResponse {

    /**
     * true 可以用，false不可用
     */
    public boolean validate;

    public String code;


}
