/*
 * Wraps one avatar url string on top of the shared response metadata.
 */
package com.calmevel.hyrz.network.response;

public class AvatarResponse extends BaseResponse {

    public String url;

}
