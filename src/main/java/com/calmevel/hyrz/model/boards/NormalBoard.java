/*
 * A BaseBoard variant that carries a single Board response model.
 */
package com.calmevel.hyrz.model.boards;

import com.calmevel.hyrz.network.response.model.Board;

public class NormalBoard extends BaseBoard{
    public Board board;
}
