/*
 * Invitation row holding the code text and the sure button, both typed as MyTextView and found by
 * id when the holder is built.
 */
package com.calmevel.hyrz.model.viewholder;

import android.view.View;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.views.MyTextView;

public class MyInvitationViewHolder extends BaseViewHolder{
    public MyTextView code;
    public MyTextView sure;
    public MyInvitationViewHolder(View itemView) {
        super(itemView);
        code = (MyTextView)itemView.findViewById(R.id.tv_invitation_code);
        sure = (MyTextView)itemView.findViewById(R.id.btn_sure);
    }
}
