package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Meta;
import com.calmevel.hyrz.network.response.model.Topic;

import java.util.List;

/**
 * One page of topics; for example 8637 results shown 20 per page gives 432 pages.
 */
public class TopicsResponse extends BaseResponse {

    /**
     * meta : {"result_count":8637,"page":1,"total_pages":432}
     */

    public Meta meta;
    public List<Topic> topics;

}
