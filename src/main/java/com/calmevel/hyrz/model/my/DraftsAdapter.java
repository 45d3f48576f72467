/*
 * Binds drafts to rows followed by one footer row. Tapping a row opens PublishBoardContentActivity
 * with that draft; long-pressing asks for confirmation, then deletes the draft from TopicDatabase
 * and from draftList and tells the hosting DraftsActivity when nothing is left. draftList is
 * public so DraftsActivity can swap in a reloaded list, and context must be a DraftsActivity for
 * the empty-list case.
 */
package com.calmevel.hyrz.model.my;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.boards.PublishBoardContentActivity;
import com.calmevel.hyrz.model.viewholder.BaseViewHolder;
import com.calmevel.hyrz.model.viewholder.DraftViewHolder;
import com.calmevel.hyrz.model.viewholder.FooterViewHolder;
import com.calmevel.hyrz.model.viewholder.cards.BaseCard;
import com.calmevel.hyrz.persistence.TopicDatabase;
import com.calmevel.hyrz.persistence.TopicDraft;
import com.calmevel.hyrz.utils.StringUtils;
import com.calmevel.hyrz.utils.SystemUtils;

import java.util.Date;
import java.util.List;

public class DraftsAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    private Context context;
    public List<TopicDraft> draftList;

    public DraftsAdapter(List<TopicDraft> draftList, Context context) {
        this.draftList = draftList;
        this.context = context;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -1 is the footer view type
        if (viewType == BaseCard.TYPE_FOOTER) {
            return new FooterViewHolder(LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.item_footer, parent, false));
        } else {
            return new DraftViewHolder(LayoutInflater.from(MainApplication.getApp()).inflate(R.layout.viewholder_draft, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {
        if (holder instanceof DraftViewHolder) {
            // Only draft rows get here, because the footer position is bound to a
            // FooterViewHolder.
            final TopicDraft draft = draftList.get(position);
            ((DraftViewHolder) holder).boardName.setText(draft.boardName);
            // An empty title shows the fixed placeholder text instead.
            if (StringUtils.isEmpty(draft.title)) {
                ((DraftViewHolder) holder).title.setText("无标题");
            } else {
                ((DraftViewHolder) holder).title.setText(draft.title);
            }
            ((DraftViewHolder) holder).time.setText(StringUtils.compTime(new Date(SystemUtils.getCurrentTime()), SystemUtils.getTime(Double.valueOf(draft.date))));
            ((DraftViewHolder) holder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // TopicDraft goes in as an extra, so it must be Serializable or Parcelable for
                    // this putExtra call to compile.
                    intent.putExtra("intent_draft", draft);
                    intent.putExtra("intent_draft_status", true);
                    intent.setClass(context, PublishBoardContentActivity.class);
                    context.startActivity(intent);
                }
            });

            ((DraftViewHolder) holder).itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // bound position goes stale after earlier removals
                    deleteDraft(draft, draftList.indexOf(draft));
                    return true;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer: 3 drafts give a count of 4.
        return draftList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position gets type -1 for the footer and every other row uses its own position
        // as type: with 3 drafts, positions 0, 1, 2 give 0, 1, 2 and position 3 gives -1, and any
        // type other than -1 builds a DraftViewHolder.
        return position + 1 == getItemCount() ? BaseCard.TYPE_FOOTER : position;
    }

    private void deleteDraft(final TopicDraft draft, final int position) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.delete_draft)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The database row goes first, then the list entry; position must be the
                        // draft's current index for remove and notifyItemRemoved to hit the same
                        // row.
                        TopicDatabase.removeDraft(draft.draftId);
                        draftList.remove(position);
                        notifyItemRemoved(position);
                        if (draftList.isEmpty()) {
                            // The cast holds because DraftsActivity passes itself as context when
                            // it creates this adapter.
                            DraftsActivity activity = (DraftsActivity) context;
                            activity.updateCue();
                        }
                    }
                })
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    // Does nothing; the dialog closes itself and the draft is kept.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
}
