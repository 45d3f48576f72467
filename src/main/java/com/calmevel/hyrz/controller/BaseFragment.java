/*
 * Fragment base class that mirrors BaseActivity's open animations. Login, profile-edit and
 * board-publish screens slide up from the bottom, and everything else slides in from the right.
 * Intents must name an explicit component, and the fragment must be attached to an activity.
 */
package com.calmevel.hyrz.controller;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.boards.PublishBoardContentActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;
import com.calmevel.hyrz.model.my.MyProfileEditActivity;

public abstract class BaseFragment extends Fragment{
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (LoginHomeActivity.class.getName().equals(intent.getComponent().getClassName()) || MyProfileEditActivity.class.getName().equals(intent.getComponent().getClassName()) ||
                PublishBoardContentActivity.class.getName().equals(intent.getComponent().getClassName())) {
            getActivity().overridePendingTransition(R.anim.start_slide_in_bottom, 0);
        } else {
            getActivity().overridePendingTransition(R.anim.start_slide_in_right, 0);
        }
    }
}
