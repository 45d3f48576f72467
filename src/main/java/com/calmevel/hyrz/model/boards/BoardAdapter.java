/*
 * Turns pages of board results into a RecyclerView list that always ends with one loading footer
 * row. BoardFragment passes each server response to setData, which either appends the boards or,
 * for the first page, replaces them, and also works out the next page number. The fragment reads
 * hasMore and nextPage back to drive paging. updateLoadStatus switches the footer animation on or
 * off, and each board row carries its title and id as view tags for the shared click listener.
 */
package com.calmevel.hyrz.model.boards;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.network.response.BoardsResponse;
import com.calmevel.hyrz.network.response.model.Board;
import com.calmevel.hyrz.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BoardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Footer states passed to updateLoadStatus: LOAD_MORE starts the footer animation and LOAD_END
     * stops it.
     */
    public final static int LOAD_END = 3;   //加载完成
    public final static int LOAD_MORE = 0;    //正在加载
    /**
     * Negative, so it can never equal the other view types, which are row positions.
     */
    private static final int TYPE_FOOTER = -1;    //底部
    private View.OnClickListener onClickListener;
    /**
     * The raw "more" flag from the response meta. BoardFragment sets it to "false" itself while a
     * page load is pending.
     */
    public String hasMore;
    /**
     * Starts at 1, which matches neither footer state, so the footer neither starts nor stops its
     * animation until updateLoadStatus is called.
     */
    private int status = 1;
    private List<BaseBoard> list;
    private Context context;
    public int currentPage;
    public int nextPage;

    public BoardAdapter(View.OnClickListener onClickListener, Context context) {
        this.onClickListener = onClickListener;
        this.context = context;
        list = new ArrayList<>();
    }

    /**
     * Both page and per_page are read from the request params, so the response must carry the
     * request that produced it, with numeric values.
     */
    public void setData(BoardsResponse response) {
        hasMore = response.meta.more;
        currentPage = Integer.valueOf(response.baseRequest.getParams().get("page"));
        if (currentPage <= 1) {
            list.clear();
        }
        // A full page means more may follow. For page 2 with per_page 10 and 10 boards, the
        // pre-increment raises currentPage to 3 and nextPage becomes 3; with 7 boards, nextPage
        // becomes 0 and currentPage stays 2.
        if (response.boards.size() == Integer.valueOf(response.baseRequest.getParams().get("per_page"))) {
            nextPage = ++currentPage;
        } else {
            nextPage = 0;
        }
        for (Board b : response.boards) {
            NormalBoard board = new NormalBoard();
            board.board = b;
            list.add(board);
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than TYPE_FOOTER gets a board row holder.
        return viewType == TYPE_FOOTER ? new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false)) : new NormalBoardViewHolder(LayoutInflater.from(context).inflate(R.layout.board_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NormalBoardViewHolder) {
            NormalBoardViewHolder normalBoardViewHolder = (NormalBoardViewHolder) holder;
            NormalBoard board = (NormalBoard) list.get(position);

            normalBoardViewHolder.icon.setImageURI(board.board.image.url);
            normalBoardViewHolder.title.setText(board.board.name);
            normalBoardViewHolder.todayCount.setText(StringUtils.collapseNum(board.board.today_topics_count));
            normalBoardViewHolder.count.setText(StringUtils.collapseNum(board.board.topics_count));

            // BoardFragment's click listener reads these two tags to open the tapped board.
            holder.itemView.setTag(R.id.icc_rv_click_title, board.board.name);
            holder.itemView.setTag(R.id.icc_rv_click_id, board.board.id);
            holder.itemView.setOnClickListener(this.onClickListener);
        }
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            switch (status) {
                case LOAD_MORE:
                    footerViewHolder.startAnim();
                    break;
                case LOAD_END:
                    footerViewHolder.stopAnim();
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, so an empty list still shows one footer row at position 0.
        return list.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 boards the count is 4, so position 3 is the footer and positions 0 to 2 use their
        // own position as the type.
        return ((position + 1) == getItemCount()) ? TYPE_FOOTER : position;
    }

    public void updateLoadStatus(int status) {
        this.status = status;
        // Rebinds every row, including the footer, so the new status reaches it.
        notifyDataSetChanged();
    }

    /**
     * Callers must pass a board position; the footer position has no entry in the list.
     */
    public NormalBoard getItem(int position) {
        return (NormalBoard) this.list.get(position);
    }
}
