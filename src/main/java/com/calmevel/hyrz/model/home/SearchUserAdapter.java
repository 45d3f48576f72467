/*
 * Holds the user cards from user search or replier requests, plus one footer row that is always
 * last. setUser starts a fresh list on page 1 and appends otherwise, and it works out the next
 * page from the size of the response. updateLoadStatus sets the footer state, and the footer
 * starts or stops its animation when rows are rebound.
 */
package com.calmevel.hyrz.model.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.model.viewholder.SearchUserViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.model.viewholder.cards.SearchUserCard;
import com.calmevel.hyrz.network.response.SearchUserResponse;
import com.calmevel.hyrz.network.response.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchUserAdapter extends RecyclerView.Adapter<BaseViewHolder>{
    /**
     * This list is public because SearchUserFragment clears it directly before it loads repliers
     * in place of search results.
     */
    public List<BaseCard> list=new ArrayList<>();
    private Context context;
    private View.OnClickListener listener;
    /**
     * Starts at 1, which is neither LOAD_MORE nor LOAD_END. The footer's animation is left alone
     * until updateLoadStatus is called.
     */
    private int status = 1;
    /**
     * Copied from meta.more of each response. The fragment only loads more pages while it equals
     * "true".
     */
    public String hasMore;
    public int nextPage;
    public int currentPage;
    private Date date;
    private String search_text;
    public static final int LOAD_MORE = 0;
    public static final int LOAD_END = 3;
    public SearchUserAdapter(Context c, View.OnClickListener l) {
        this.context=c;
        this.listener=l;
    }

    public void setUser(SearchUserResponse searchUserResponse,String text){
        this.hasMore = searchUserResponse.meta.more;
        this.date=searchUserResponse.headers.getDate("Date");
        // The page and page size are read back from the parameters of the request that produced
        // this response, so both must have been added as numeric strings.
        this.currentPage = Integer.valueOf(searchUserResponse.baseRequest.getParams().get("page"));
        if(this.currentPage <= 1) {
            this.list.clear();
        }
        int perPage = Integer.valueOf(searchUserResponse.baseRequest.getParams().get("per_page"));
        // A full page means there may be another page. For example, page 2 with per_page 10 and 10
        // users increments currentPage to 3, so nextPage is 3. With 7 users nextPage becomes 0.
        if(searchUserResponse.users.size() == perPage) {
            this.nextPage = ++this.currentPage;
        } else {
            this.nextPage = 0;
        }
        search_text=text;
        for (User user:searchUserResponse.users){
            list.add(new SearchUserCard(user));
        }
        notifyDataSetChanged();
    }
    @Override
    public BaseViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder=null;
        // -1: footer, 6: user card
        switch (viewType) {
            case BaseCard.VIEW_TYPE_SEARCH_USER:{
                viewHolder=new SearchUserViewHolder(LayoutInflater.from(context).inflate(R.layout.search_user_item,parent,false));
                // This empty listener is replaced in onBindViewHolder by the listener passed to
                // the constructor.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                break;
            }
            case BaseCard.TYPE_FOOTER:{
                viewHolder=new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_footer,parent,false));
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        if (holder instanceof SearchUserViewHolder){
            SearchUserCard card = (SearchUserCard)list.get(position);
            SearchUserViewHolder viewHolder = (SearchUserViewHolder)holder;
            // The nested avatar object is used when it is present. Otherwise the image comes from
            // avatar_url.
            if (card.user.avatar ==null)
                viewHolder.search_user_avatar.setImageURI(card.user.avatar_url);
            else
                viewHolder.search_user_avatar.setImageURI(card.user.avatar.url);
            viewHolder.search_user_name.setText(card.user.username);
            // The card is stored under icc_rv_click_id so the shared click listener can recover
            // the user that was tapped.
            holder.itemView.setTag(R.id.icc_rv_click_id,card);
            holder.itemView.setOnClickListener(listener);
        }
        if (holder instanceof FooterViewHolder){
            FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
            switch(this.status) {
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
        // The extra row is the footer, so an empty list still has one item.
        return list.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row except the last is treated as a user card, whatever type its card holds.
        return position+1==getItemCount()?BaseCard.TYPE_FOOTER:BaseCard.VIEW_TYPE_SEARCH_USER;
    }

    public void updateLoadStatus(int status) {
        this.status = status;
        // Rebinds every row so the footer picks up the new status.
        this.notifyDataSetChanged();
    }
}
