/*
 * Holds a credential reply as plain strings, expiration included, so any parsing of the expiry
 * time is left to the caller.
 */
package com.calmevel.hyrz.network.response;

public class STSResponse extends BaseResponse{

    public String oss_dir_name;
    public String oss_bucket_name;
    public String oss_area;
    public String access_key_id;
    public String access_key_secret;
    public String security_token;
    public String expiration;
    public String session_name;

}
