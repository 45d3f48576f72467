/*
 * Holds, for each topic or reply action such as read, create, update, destroy, move, close or
 * open, a list of role name strings, plus a ban_user flag. Nothing here checks a role against a
 * list, so any lookup happens in the caller.
 */
package com.calmevel.hyrz.network.response;

import java.util.ArrayList;
import java.util.List;

public class UserRolesResponse extends BaseResponse{

    /**
     * read_topic : ["anonymous"]
     * create_topic : ["anonymous","inviter","member","vip","staff","admin","root_user","ror_admin","mod"]
     * update_topic : ["anonymous","inviter","member","vip","staff","admin","root_user","ror_admin","mod"]
     * close_topic : ["mention"]
     * update_own_topic : ["anonymous","inviter","member","vip","staff","admin","root_user","ror_admin","mod"]
     * destroy_own_topic : ["anonymous","inviter","member","vip","staff","admin","root_user","ror_admin","mod"]
     * read_reply : ["anonymous"]
     * create_reply : ["anonymous","inviter","member","vip","staff","admin","root_user","ror_admin","mod"]
     * update_reply : ["anonymous","inviter","member","vip","staff","admin","root_user","ror_admin","mod"]
     * update_own_reply : ["anonymous","member","vip","staff","admin","root_user","ror_admin"]
     * destroy_own_reply : ["anonymous","member","vip","staff","admin","root_user","ror_admin"]
     * ban_user : true
     */

    public boolean ban_user;
    /**
     * Every list starts empty rather than null, so a list that is never filled in reads as zero
     * roles; ban_user, by contrast, starts false even though the sample shows true.
     */
    public List<String> read_topic = new ArrayList<>();
    public List<String> move_topic = new ArrayList<>();
    public List<String> create_topic = new ArrayList<>();
    public List<String> update_topic = new ArrayList<>();
    public List<String> destroy_topic = new ArrayList<>();
    public List<String> read_reply = new ArrayList<>();
    public List<String> create_reply = new ArrayList<>();
    public List<String> update_reply = new ArrayList<>();
    public List<String> destroy_reply = new ArrayList<>();
    public List<String> update_own_topic = new ArrayList<>();
    public List<String> destroy_own_topic = new ArrayList<>();
    /**
     * In the sample the own-reply lists hold seven roles, lacking inviter and mod, while the
     * create and update lists hold all nine.
     */
    public List<String> update_own_reply = new ArrayList<>();
    public List<String> destroy_own_reply = new ArrayList<>();
    public List<String> close_topic = new ArrayList<>();
    public List<String> open_topic = new ArrayList<>();


}
