/*
 * Turns paged invitation replies into a list of unused codes followed by one footer row. setData
 * reads page and per_page back out of the request held in the reply. It clears the list for the
 * first page, appends otherwise, and sets nextPage from whether the page came back full. The
 * footer animation follows status, which updateLoadStatus sets. Tapping a code's button copies a
 * share URL for it and confirms with a toast.
 */
package com.calmevel.hyrz.model.my;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.model.viewholder.MyInvitationViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.InvitationCard;
import com.calmevel.hyrz.network.NetworkConstants;
import com.calmevel.hyrz.network.response.GetMyInvitationResponse;
import com.calmevel.hyrz.network.response.model.Invitation;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MyInvitationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<InvitationCard> invitationList;
    private Context context;
    /**
     * Starts at 1, which is neither LOAD_MORE nor LOAD_END, so the footer neither starts nor stops
     * its animation until the first update.
     */
    private int status = 1;
    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;
    public int currentPage;
    public int nextPage;
    /**
     * Copied from the reply's meta.more. The activity compares it with "true" and sets "false"
     * while a load is pending.
     */
    public String hasMore;

    public MyInvitationAdapter(Context c) {
        context = c;
        invitationList = new ArrayList<>();
    }

    public void setData(GetMyInvitationResponse data) {
        // Page 1 or lower replaces the list, and later pages append to it.
        currentPage = Integer.valueOf(data.baseRequest.getParams().get("page"));
        if (currentPage <= 1)
            invitationList.clear();
        // A full page implies there may be another. Page 2 with 10 of 10 codes gives nextPage 3
        // and also moves currentPage to 3, while 7 codes give nextPage 0.
        if (data.invitation_codes.size() == Integer.valueOf(data.baseRequest.getParams().get("per_page"))) {
            nextPage = ++currentPage;
        } else {
            nextPage = 0;
        }
        hasMore = data.meta.more;
        // Only codes with no invitee become cards, so a full page can add fewer than per_page
        // cards.
        for (Invitation i : data.invitation_codes) {
            if (i.invitee == null)
                invitationList.add(new InvitationCard(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        switch (viewType) {
            // 80 is the card view type and -1 the footer type, as returned by getItemViewType.
            case BaseCard.VIEW_TYPE_INVITATION:
                viewHolder = new MyInvitationViewHolder(LayoutInflater.from(context).inflate(R.layout.item_my_invitation, parent, false));
                break;
            case BaseCard.TYPE_FOOTER:
                viewHolder = new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            switch (status) {
                case LOAD_MORE:
                    ((FooterViewHolder) holder).startAnim();
                    break;
                case LOAD_END:
                    ((FooterViewHolder) holder).stopAnim();
                    break;
            }
        } else if (holder instanceof MyInvitationViewHolder) {
            // Declared final so the click listener below can capture it.
            final InvitationCard card = invitationList.get(position);
            ((MyInvitationViewHolder) holder).code.setText(card.invitation.code);
            ((MyInvitationViewHolder) holder).sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareCode(card.invitation.code);
                }
            });
        }
    }

    /**
     * For example, 3 cards give 4 items, and index 3 is the footer.
     */
    @Override
    public int getItemViewType(int position) {
        // the last position is the footer
        return (position + 1) == getItemCount() ? BaseCard.TYPE_FOOTER : invitationList.get(position).type;
    }

    public void updateLoadStatus(int status) {
        this.status = status;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra item is the footer, so even an empty list has one row.
        return invitationList.size() + 1;
    }

    private void shareCode(String code) {
        // The share URL is the configured share host plus an invitation query carrying the code.
        String url = NetworkConstants.getInstance().getShareHost() + "/active?invitation=" + code;
        StringUtils.copy(url, context);
        ToastUtil.show(String.format(context.getString(R.string.code_share), code));
    }
}
