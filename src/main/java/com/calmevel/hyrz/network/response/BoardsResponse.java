/*
 * Pairs a board list with its Meta paging record; both start null.
 */
package com.calmevel.hyrz.network.response;

import com.calmevel.hyrz.network.response.model.Board;
import com.calmevel.hyrz.network.response.model.Meta;

import java.util.List;

public class BoardsResponse extends BaseResponse{

    public List<Board> boards;
    public Meta meta;

}
