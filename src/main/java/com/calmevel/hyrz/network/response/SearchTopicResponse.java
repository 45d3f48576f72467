/*
 * Pairs topic search results with the Meta paging record shown in the sample; the topics list
 * starts null.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Meta;
import com.calmevel.hyrz.network.response.model.SearchTopic;

import java.util.List;

public class SearchTopicResponse extends BaseResponse {

    /**
     * meta : {"result_count":6525,"page":1,"total_pages":328}
     */

    public Meta meta;
    public List<SearchTopic> topics;
}
