/*
 * Holds a user profile with its counters, login methods, an avatar and an access Token.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Token;

import java.util.ArrayList;
import java.util.List;

public class SessionResponse extends BaseResponse {

    /**
     * Every string defaults to empty, and avatar, login_methods and access_token are built up
     * front, so a constructed session reads as empty rather than null; the int counters start at
     * 0.
     */
    public String id = "";
    public String username = "";
    public String level_string = "";
    public String bio = "";
    public String country_code = "";
    public String phone_number = "";
    public int level;
    public int topics_count;
    public int replies_count;
    public String push_id = "";
    public AvatarResponse avatar=new AvatarResponse();
    public List<String> login_methods = new ArrayList<>();
    public Token access_token=new Token();

}
