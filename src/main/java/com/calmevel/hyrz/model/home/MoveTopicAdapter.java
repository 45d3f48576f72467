/*
 * Turns pages of boards from a BoardsResponse into NormalBoard rows for a RecyclerView, with a
 * separate footer view type. Paging state is kept in public fields that a scrolling screen can
 * read. setData starts over on the first page, appends otherwise, and works out the next page
 * number from how full the page came back. Each row carries its board name and id as view tags, so
 * one shared click listener can tell which board was tapped.
 */
package com.calmevel.hyrz.model.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.boards.BaseBoard;
import com.calmevel.hyrz.model.boards.NormalBoard;
import com.calmevel.hyrz.model.boards.NormalBoardViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.network.response.BoardsResponse;
import com.calmevel.hyrz.network.response.model.Board;
import com.calmevel.hyrz.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MoveTopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type -1 selects the footer holder, and every other type builds a board row.
     */
    private static final int TYPE_FOOTER = -1;
    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;

    private List<BaseBoard> list;
    private View.OnClickListener onClickListener;
    private Context context;
    /**
     * Footer state: LOAD_MORE starts the footer animation and LOAD_END stops it. The initial 1
     * matches neither, so the footer is left untouched.
     */
    private int status = 1;
    //判断已经到底,请求下一页
    public String hasMore;
    //当前页
    public int currentPage;
    //下一页
    public int nextPage;

    public MoveTopicAdapter(View.OnClickListener l, Context c) {
        super();
        onClickListener = l;
        context = c;
        list = new ArrayList<>();
    }

    public void setData(BoardsResponse response) {
        hasMore = response.meta.more;
        // The page number is read back from the request's own parameters, which must hold page and
        // per_page as numeric strings or Integer.valueOf throws.
        currentPage = Integer.valueOf(response.baseRequest.getParams().get("page"));
        if (currentPage <= 1) list.clear();
        // A full page means more may follow. Page 2 with per_page 10 and 10 boards gives nextPage
        // 3, and the pre-increment also moves currentPage to 3. With 7 boards, nextPage is 0.
        if (response.boards.size() == Integer.valueOf(response.baseRequest.getParams().get("per_page")))
            nextPage = ++currentPage;
        else nextPage = 0;
        // Each Board is wrapped in a NormalBoard so the list can hold any BaseBoard subtype.
        for (Board b : response.boards) {
            NormalBoard nb = new NormalBoard();
            nb.board = b;
            list.add(nb);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_FOOTER ? new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false))
                : new NormalBoardViewHolder(LayoutInflater.from(context).inflate(R.layout.board_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof NormalBoardViewHolder) {
            NormalBoardViewHolder nbh = (NormalBoardViewHolder) holder;
            // The cast assumes every entry is a NormalBoard, which holds because setData adds
            // nothing else.
            NormalBoard board = (NormalBoard) list.get(position);
            nbh.icon.setImageURI(board.board.image.url);
            nbh.title.setText(board.board.name);
            nbh.todayCount.setText(StringUtils.collapseNum(board.board.today_topics_count));
            nbh.count.setText(StringUtils.collapseNum(board.board.topics_count));
            // The click listener reads these title and id tags to identify the tapped board.
            holder.itemView.setTag(R.id.icc_rv_click_title, board.board.name);
            holder.itemView.setTag(R.id.icc_rv_click_id, board.board.id);
            holder.itemView.setOnClickListener(onClickListener);
        }
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder f = (FooterViewHolder) holder;
            switch (status) {
                case LOAD_MORE:
                    f.startAnim();
                    break;
                case LOAD_END:
                    f.stopAnim();
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
