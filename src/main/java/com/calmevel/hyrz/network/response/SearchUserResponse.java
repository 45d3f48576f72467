/*
 * Pairs user search results with their Meta paging record; both fields start null until filled.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Meta;
import com.calmevel.hyrz.network.response.model.User;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable already comes through BaseResponse, so naming it again here changes nothing.
 */
public class SearchUserResponse extends BaseResponse implements Serializable {

    /**
     * meta : {"result_count":26,"page":1,"total_pages":2}
     */

    public Meta meta;
    public List<User> users;


}
