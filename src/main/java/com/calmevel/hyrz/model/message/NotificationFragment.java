/*
 * Hosts the message screens in one container and swaps among them when a NotifyShowEvent arrives.
 * On view creation it adds a MessageFragment as the first visible screen, remembers it as current,
 * and registers an event subscription, which is removed when the view is destroyed. Each event
 * names a fragment class. That class name is the fragment's tag, so a screen is created on first
 * request and reused after that. The current screen is hidden and the requested one is shown.
 */
package com.calmevel.hyrz.model.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmevel.hyrz.MainApplication;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.BaseFragment;
import com.calmevel.hyrz.utils.eventbus.EventBus;
import com.calmevel.hyrz.utils.eventbus.Subscription;

public class NotificationFragment extends BaseFragment {
    private Fragment currentFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_message, container, false);
        // The initial screen is tagged with its class name, matching the tags the subscription
        // looks up.
        MessageFragment messageFragment = (MessageFragment) Fragment.instantiate(MainApplication.getApp(), MessageFragment.class.getName());
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.message_container, messageFragment, MessageFragment.class.getName())
                .show(messageFragment).commitAllowingStateLoss();
        currentFragment = messageFragment;
        // Registered on every view creation and unregistered when the view is destroyed. Switch
        // events arrive through the subscription below.
        EventBus.getDefault().register(subscription);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here pairs with the register in onCreateView, so each view lifetime holds
        // exactly one registration.
        EventBus.getDefault().unregister(subscription);
    }

    /**
     * Switches screens when an event arrives; it reads the fragment manager, so it must only run
     * while this fragment is attached.
     */
    private Subscription<NotifyShowEvent> subscription = new Subscription<NotifyShowEvent>() {
        @Override
        public void handleMessage(NotifyShowEvent message) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment temp = getFragmentManager().findFragmentByTag(message.fragmentName);
            // The first request for a class creates it and adds it under its class name as tag;
            // later requests find it and keep its state.
            if (temp == null) {
                temp = Fragment.instantiate(MainApplication.getApp(), message.fragmentName);
                transaction.add(R.id.message_container, temp, message.fragmentName);
            }
            // Hiding instead of removing keeps the previous screen alive for the next switch back.
            transaction.hide(currentFragment);
            transaction
                    .show(temp)
                    .commitAllowingStateLoss();
            // Recorded so the next event knows which screen to hide.
            currentFragment = temp;
        }
    };
}
