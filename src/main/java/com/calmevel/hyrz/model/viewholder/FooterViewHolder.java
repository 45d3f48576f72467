/*
 * Load-more footer row that starts hidden and is shown or hidden through startAnim and stopAnim.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;
import android.widget.ProgressBar;

import com.calmevel.hyrz.R;

public class FooterViewHolder extends BaseViewHolder{
    public ProgressBar progress;

    public FooterViewHolder(View itemView) {
        super(itemView);
        progress = (ProgressBar)itemView.findViewById(R.id.progressbar);
        // Stays hidden until startAnim runs, so an idle footer takes no space.
        itemView.setVisibility(View.GONE);
    }

    public void startAnim(){
        progress.setVisibility(View.VISIBLE);
        itemView.setVisibility(View.VISIBLE);
    }

    /**
     * Only the row is hidden; the progress bar keeps its visible state until the next start.
     */
    public void stopAnim(){
        itemView.setVisibility(View.GONE);
    }
}
