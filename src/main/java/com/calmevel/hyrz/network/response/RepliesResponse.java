/*
 * Pairs a reply list with its Meta paging record; both start null.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Meta;
import com.calmevel.hyrz.network.response.model.Replies;

import java.util.List;

public class RepliesResponse extends BaseResponse {

    public Meta meta;
    public List<Replies> replies;

}
