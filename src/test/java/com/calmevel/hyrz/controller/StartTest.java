/*
 * Checks where the app goes from its launcher and invitation screens, and that the home tab bar
 * shows one tab at a time. Each test sets up the backend first, through its invitation switch or a
 * stored login, and then launches a screen. It reads the next screen the app asked for with
 * started(), which only peeks, or take(), which removes it from the queue. Reads of backend data
 * are made while holding the lock on Backend.forum().
 */
package com.calmevel.hyrz.controller;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.boards.BoardFragment;
import com.calmevel.hyrz.model.home.HomeFragment;
import com.calmevel.hyrz.model.message.NotificationFragment;
import com.calmevel.hyrz.model.my.InvitationActivity;
import com.calmevel.hyrz.model.my.LoginHomeActivity;
import com.calmevel.hyrz.model.my.MyFragment;

import org.junit.Test;

import standin.Backend;
import standin.Forum;

import static com.calmevel.hyrz.home.Rows.started;
import static com.calmevel.hyrz.home.Rows.take;
import static com.calmevel.hyrz.home.Rows.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends JobTestBase {

    /** J1: with invitations on, the launcher asks for a code; a valid one leads on to login with it. */
    @Test
    public void invitationGateLeadsToLoginWithTheCode() {
        Backend.setInvitationEnabled(true);
        // The launcher is started with no intent, so waiting for started() to become non-null
        // means waiting for it to ask for its next screen, which follow then takes with the class
        // expected.
        launch(CheckInvitationActivity.class, null);
        await("the invitation screen", () -> started() != null);
        InvitationActivity invitation = follow(InvitationActivity.class);

        EditText code = invitation.findViewById(R.id.et_my_invitation);
        // Only the text is set and no button is pressed, so a complete code in the field has to be
        // enough to send the check.
        code.setText(Forum.INVITATION_CODE);
        await("login", () -> started() != null);
        Intent login = started();
        assertEquals(Forum.INVITATION_CODE, login.getStringExtra("intent_invitation"));
        // The default is true, so this passes only when the extra is present and false.
        assertFalse(login.getBooleanExtra("intent_is_hide_register", true));
        assertFalse(code.isEnabled());
        follow(LoginHomeActivity.class);
        synchronized (Backend.forum()) {
            // checking a code does not use it up
            assertNull(Backend.forum().invitations.get(0).inviteeId);
        }
    }

    /** The gate is skipped with a stored session, and when the server has invitations off. */
    @Test
    public void launcherGoesHomeWithASessionOrWithoutTheGate() {
        // Invitations are not switched on in this half, so the launcher goes straight to home with
        // no invitation screen in between.
        launch(CheckInvitationActivity.class, null);
        await("home", () -> started() != null);
        HomeActivity home = follow(HomeActivity.class);
        // no session: the notification tab is not offered
        assertEquals(View.GONE, home.findViewById(R.id.noti_layout).getVisibility());

        Backend.setInvitationEnabled(true);
        // Here the gate is on, but a stored session still sends the launcher straight home.
        logIn(Forum.USER_PHONE);
        launch(CheckInvitationActivity.class, null);
        await("home", () -> started() != null);
        follow(HomeActivity.class);
    }

    /** A code the server does not know is marked in place; the login link opens login without registration. */
    @Test
    public void wrongCodeIsRefusedAndLoginLinkHidesRegistration() {
        Backend.setInvitationEnabled(true);
        InvitationActivity invitation = launch(InvitationActivity.class, null);
        EditText code = invitation.findViewById(R.id.et_my_invitation);
        TextView info = invitation.findViewById(R.id.tv_invitation_info);
        code.setText("ZZZ999");
        await("the refusal", () -> text(info).equals(invitation.getString(R.string.invitation_unavailable)));
        assertTrue(code.isEnabled());
        // A refused code starts no screen at all.
        assertNull(started());
        // five characters are not sent at all
        code.setText(Forum.INVITATION_CODE.substring(0, 5));
        // A partial code puts the prompt back in the info line, in place of the refusal text.
        assertEquals(invitation.getString(R.string.input_invitation), text(info));

        click(invitation, R.id.login_home_login);
        // take() removes the intent, so the queue is empty again after this read.
        Intent login = take();
        assertEquals(LoginHomeActivity.class.getName(), login.getComponent().getClassName());
        // The default is false, so this passes only when the extra is present and true.
        assertTrue(login.getBooleanExtra("intent_is_hide_register", false));
        assertNull(login.getStringExtra("intent_invitation"));
    }

    /** J1: the tab bar shows one tab's fragment at a time, through TabBarEvent. */
    @Test
    public void tabBarSwitchesBetweenTheFourTabs() {
        logIn(Forum.USER_PHONE);
        HomeActivity home = launch(HomeActivity.class, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.noti_layout).getVisibility());
        // The two arrays run in parallel: tapping tabs[i] must show shown[i]. Home comes last, so
        // the test also checks a return to home after the other three tabs.
        int[] tabs = {R.id.boards, R.id.notify, R.id.my, R.id.home};
        Class<?>[] shown = {BoardFragment.class, NotificationFragment.class, MyFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(home, tabs[i]);
            String name = shown[i].getName();
            // Fragments are looked up by a tag equal to the full class name of the fragment.
            await(name, () -> {
                Fragment f = home.getSupportFragmentManager().findFragmentByTag(name);
                return f != null && f.isVisible();
            });
            for (Class<?> other : shown) {
                Fragment f = home.getSupportFragmentManager().findFragmentByTag(other.getName());
                // Each of the other fragments must either never have been added or be hidden; the
                // simple class name names the failing one.
                assertTrue(other.getSimpleName(), other == shown[i] || f == null || f.isHidden());
            }
        }
    }
}
