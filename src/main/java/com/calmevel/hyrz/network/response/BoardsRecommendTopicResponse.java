/*
 * Carries a list of board topics that stays null until something assigns it.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.BoardTopic;

import java.util.List;

/**
 * @describe : 获取推荐帖子列表
 */

public class BoardsRecommendTopicResponse extends BaseResponse  {
    public List<BoardTopic> boards;
}
