/*
 * Drives the invitation-code screen reached from the My tab and checks what it lists against the
 * invitations held by Backend.forum(). openCodes taps the code row, checks whether the row shows
 * its dot, and follows the started screen. The tests then compare the listed codes with those
 * built by codes(), which reads the shared forum under its lock. The first test also checks that a
 * row's share button copies a link built from Backend.BASE_URL and shows a toast. The second seeds
 * three codes, marks one used, and expects only the two unused ones and no dot.
 */
package com.calmevel.hyrz.my;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.my.MyInvitationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J33: invitation codes. */
@Config(qualifiers = "w360dp-h800dp")
public class InvitationCodesTest extends JobTestBase {

    /**
     * Returns the current user's codes sorted, leaving out the given invitations by equality; with
     * no arguments nothing is skipped, so every code the user owns is listed, used or not.
     */
    private static List<String> codes(Forum.Invitation... skip) {
        // The forum's collections are shared with the backend that answers the app, so they are
        // read under its monitor, as every other access in these tests is.
        synchronized (Backend.forum()) {
            return Backend.forum().invitations.stream()
                    .filter(i -> i.ownerId.equals(Forum.USER_ID) && !Arrays.asList(skip).contains(i))
                    .map(i -> i.code).sorted().collect(Collectors.toList());
        }
    }

    private static MyInvitationActivity openCodes(HomeActivity home, boolean dot) {
        RecyclerView my = MyTabTest.openMyTab(home);
        await("invitation row", () -> MyTabTest.rows(my).contains("邀请码"));
        View row = MyTabTest.row(my, "邀请码");
        // The dot is expected when dot is true; the second test passes false after seeding three
        // codes for the user.
        assertEquals(dot ? View.VISIBLE : View.GONE, row.findViewById(R.id.iv_has_more).getVisibility());
        assertTrue(row.performClick());
        // peek leaves the queued start in place, so follow can still take it next.
        await("codes screen", () -> org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .peekNextStartedActivity() != null);
        return follow(MyInvitationActivity.class);
    }

    @Test
    public void theCodeRowCreatesCodesAndShareCopiesTheLink() {
        logIn(Forum.USER_PHONE);
        Backend.setInvitationEnabled(true);
        HomeActivity home = launch(HomeActivity.class, null);
        MyInvitationActivity screen = openCodes(home, true);

        RecyclerView list = screen.findViewById(R.id.invitation_list);
        // Waits for three code rows; the display order is not checked, since both sides are sorted
        // before comparing.
        await("codes", () -> ProfileTest.texts(list, R.id.tv_invitation_code).size() == 3);
        List<String> shown = ProfileTest.texts(list, R.id.tv_invitation_code);
        assertEquals(codes(), shown.stream().sorted().collect(Collectors.toList()));

        // Uses the first on-screen row, so a shown code of CODE0001 must put BASE_URL followed by
        // /active?invitation=CODE0001 on the clipboard.
        assertTrue(list.getChildAt(0).findViewById(R.id.btn_sure).performClick());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Backend.BASE_URL + "/active?invitation=" + shown.get(0), clipboard.getText().toString());
        await("toast", () -> ("邀请码 " + shown.get(0) + " 已复制").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void usedCodesAreLeftOutAndAFullQuotaShowsNoDot() {
        logIn(Forum.USER_PHONE);
        Backend.setInvitationEnabled(true);
        // Kept as a reference so codes(used) can skip it later; it becomes inv0, the first one
        // added.
        Forum.Invitation used = new Forum.Invitation();
        synchronized (Backend.forum()) {
            for (int i = 0; i < 3; i++) {
                Forum.Invitation inv = i == 0 ? used : new Forum.Invitation();
                inv.id = "inv" + i;
                inv.code = "CODE000" + i;
                inv.ownerId = Forum.USER_ID;
                // Each code is one second older than the one before: inv0 now, inv1 1000 ms
                // earlier, inv2 2000 ms earlier.
                inv.ms = System.currentTimeMillis() - i * 1000L;
                Backend.forum().invitations.add(inv);
            }
            // An invitee and a used time mark inv0 as used, still under the lock and before the
            // app launches.
            used.inviteeId = Forum.BOB_ID;
            used.usedMs = System.currentTimeMillis();
        }
        HomeActivity home = launch(HomeActivity.class, null);
        RecyclerView list = openCodes(home, false).findViewById(R.id.invitation_list);
        await("codes", () -> list.getChildCount() > 1);
        // The used CODE0000 is missing, and this order is both alphabetical and newest-first; the
        // next line checks the same list against the server with the used one skipped.
        assertEquals(Arrays.asList("CODE0001", "CODE0002"), ProfileTest.texts(list, R.id.tv_invitation_code));
        assertEquals(codes(used), ProfileTest.texts(list, R.id.tv_invitation_code));
    }
}
