/*
 * Holds whether invitations are enabled, defaulting to false, and a share url.
 */
package com.calmevel.hyrz.network.response;

public class InvitationResponse extends BaseResponse {

    /**
     * true 可以邀请，false 不允许
     */
    public boolean enable_invitation_code;

    /**
     * 分享地址
     */
    public String myapp_url;
}
