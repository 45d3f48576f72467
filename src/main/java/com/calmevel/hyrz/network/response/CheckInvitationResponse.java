package com.calmevel.hyrz.network.response;

/**
 * @describe : 邀请码是否可用
 */

public class CheckInvitationResponse extends BaseResponse {

    /**
     * true 可用 false 不可用
     */
    public boolean available;
}
