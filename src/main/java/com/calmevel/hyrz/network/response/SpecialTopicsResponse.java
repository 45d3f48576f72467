/*
 * Pairs special topics with the Meta paging record shown in the sample; the list starts null.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Meta;
import com.calmevel.hyrz.network.response.model.SpecialTopic;

import java.util.List;

public class SpecialTopicsResponse extends BaseResponse {

    /**
     * meta : {"result_count":4,"page":1,"total_pages":4}
     */

    public Meta meta;
    public List<SpecialTopic> special_topics;
}
