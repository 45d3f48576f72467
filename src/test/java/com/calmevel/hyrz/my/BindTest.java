/*
 * Drives the settings screen's bind rows for the mobile number and two social accounts through
 * UnBindActivity, checking the Backend's user record after each step. The settings and unbind
 * controllers are shared state: open first calls back on any earlier UnBindActivity, which
 * destroys it, checks the settings rows' styling and rebuilds SettingActivity so its status column
 * shows what is stored. fillPhoneDialog, dialogField and confirm all act on the latest dialog
 * shown. The refusal tests launch UnBindActivity straight from an Intent and check the toast and
 * the unchanged number.
 */
package com.calmevel.hyrz.my;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.hyrz.R;
import com.calmevel.hyrz.model.my.SettingActivity;
import com.calmevel.hyrz.model.my.UnBindActivity;
import com.calmevel.hyrz.model.my.weibo.WBEntryActivity;
import com.calmevel.hyrz.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Backend;
import standin.Forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** J31: bind, change and unbind the mobile number, WeChat and Weibo from the settings rows. */
public class BindTest extends AccountTestBase {
    /**
     * Numbers the tests bind; the codes sent to them are read with Backend.lastCode.
     */
    private static final String NEW_PHONE = "13900000021";
    private static final String OTHER_PHONE = "13900000022";
    /**
     * Current settings screen; back destroys it and builds a new one.
     */
    private ActivityController<SettingActivity> settings;
    /**
     * Last UnBindActivity opened by open; null until then, which tells open whether back must run
     * first.
     */
    private ActivityController<UnBindActivity> unbind;

    @Test
    public void bindsWeChatUnbindsItAndBindsWeibo() {
        logIn(Forum.USER_PHONE);
        settings = openSettings();
        // While unbound, the WeChat row's status shows the unbind string.
        assertEquals(string(settings.get(), R.string.unbind), status(R.string.wechat));

        UnBindActivity wechat = open(R.string.wechat);
        assertEquals("暂未绑定微信", text(wechat, R.id.tv_unbind_type));
        click(wechat, R.id.btn_unbind);
        // The button starts WXEntryActivity; following it carries out the bind.
        follow(WXEntryActivity.class);
        await("WeChat bound", wechat::isFinishing);
        // awaitToast also resets the toast record, so a later wait cannot match this toast.
        awaitToast(string(wechat, R.string.success));
        synchronized (Backend.forum()) {
            assertNotNull(Backend.forum().users.get(Forum.USER_ID).wechat);
        }

        UnBindActivity bound = open(R.string.wechat);
        // open has just rebuilt Settings, so this status reflects the stored binding.
        assertEquals(string(settings.get(), R.string.bind), status(R.string.wechat));
        click(bound, R.id.btn_unbind);
        // Confirms the dialog that the unbind button opens.
        confirm();
        await("WeChat unbound", bound::isFinishing);
        synchronized (Backend.forum()) {
            assertNull(Backend.forum().users.get(Forum.USER_ID).wechat);
        }

        UnBindActivity weibo = open(R.string.weibo);
        click(weibo, R.id.btn_unbind);
        follow(WBEntryActivity.class);
        await("Weibo bound", weibo::isFinishing);
        synchronized (Backend.forum()) {
            // The bound id is the UID the SsoHandler class carries.
            assertEquals(SsoHandler.UID, Backend.forum().users.get(Forum.USER_ID).weibo);
        }
        // No open follows, so back runs directly to rebuild Settings before the status check.
        back();
        assertEquals(string(settings.get(), R.string.bind), status(R.string.weibo));
    }

    @Test
    public void changesUnbindsAndBindsTheMobileNumber() {
        synchronized (Backend.forum()) {
            // Gives the user a second login method before login; without it the number unbind
            // below would meet the refusal that the third test checks.
            Backend.forum().users.get(Forum.USER_ID).weibo = SsoHandler.UID;
        }
        logIn(Forum.USER_PHONE);
        settings = openSettings();

        UnBindActivity change = open(R.string.phone);
        assertEquals("手机号码已绑定", text(change, R.id.tv_unbind_type));
        click(change, R.id.btn_change);
        // With submit true the helper waits for the sent code, types it and confirms.
        fillPhoneDialog(NEW_PHONE, null, true);
        await("number changed", change::isFinishing);
        synchronized (Backend.forum()) {
            assertEquals(NEW_PHONE, Backend.forum().users.get(Forum.USER_ID).phone);
        }

        UnBindActivity bound = open(R.string.phone);
        click(bound, R.id.btn_unbind);
        confirm();
        await("number unbound", bound::isFinishing);
        synchronized (Backend.forum()) {
            assertNull(Backend.forum().users.get(Forum.USER_ID).phone);
        }

        UnBindActivity bind = open(R.string.phone);
        assertEquals(string(settings.get(), R.string.unbind), status(R.string.phone));
        // With no number bound, the change button is hidden.
        assertEquals(View.GONE, bind.findViewById(R.id.btn_change).getVisibility());
        click(bind, R.id.btn_unbind);
        // Binding a number also takes a password, which the Backend stores on the user.
        fillPhoneDialog(OTHER_PHONE, "pass4321", true);
        await("number bound", bind::isFinishing);
        synchronized (Backend.forum()) {
            assertEquals(OTHER_PHONE, Backend.forum().users.get(Forum.USER_ID).phone);
            assertEquals("pass4321", Backend.forum().users.get(Forum.USER_ID).password);
        }
    }

    @Test
    public void lastLoginMethodTakenNumberAndWrongCodeAreRefused() {
        logIn(Forum.USER_PHONE);
        // Launched straight from an Intent with the phone type and the bound flag, skipping
        // Settings; this local hides the unbind field.
        UnBindActivity unbind = launch(UnBindActivity.class, new Intent()
                .putExtra("intent_unbind_type", "手机号码").putExtra("intent_isBind", true));
        click(unbind, R.id.btn_unbind);
        confirm();
        // The number is the user's only login method, so the unbind is refused.
        awaitToast(string(unbind, R.string.no_other_login_methods));

        click(unbind, R.id.btn_change);
        // BOB_PHONE belongs to another user, so the change is refused before any code is typed.
        fillPhoneDialog(Forum.BOB_PHONE, null, false);
        awaitToast(string(unbind, R.string.already_bound));
        fillPhoneDialog(NEW_PHONE, null, false);
        await("code sent", () -> Backend.lastCode(NEW_PHONE) != null);
        // Types a code sure to differ from the one sent: 111111 if 000000 was sent, otherwise
        // 000000.
        dialogField(R.id.bind_phone_code).setText("000000".equals(Backend.lastCode(NEW_PHONE)) ? "111111" : "000000");
        confirm();
        awaitToast(string(unbind, R.string.not_yet_verified_code));
        assertFalse(unbind.isFinishing());
        synchronized (Backend.forum()) {
            assertEquals(Forum.USER_PHONE, Backend.forum().users.get(Forum.USER_ID).phone);
        }
    }

    @Test
    public void aNumberTakenAfterItsCodeWasSentIsRefused() {
        logIn(Forum.USER_PHONE);
        UnBindActivity change = launch(UnBindActivity.class, new Intent()
                .putExtra("intent_unbind_type", "手机号码").putExtra("intent_isBind", true));
        click(change, R.id.btn_change);
        fillPhoneDialog(NEW_PHONE, null, false);
        await("code sent", () -> Backend.lastCode(NEW_PHONE) != null);
        synchronized (Backend.forum()) {
            // Another user takes the number after its code went out, so the check at confirm time
            // must still refuse it.
            Backend.forum().users.get(Forum.BOB_ID).phone = NEW_PHONE;
        }
        // The correct code, so only the taken number can cause the refusal.
        dialogField(R.id.bind_phone_code).setText(Backend.lastCode(NEW_PHONE));
        confirm();
        awaitToast(string(change, R.string.already_bound));
        assertFalse(change.isFinishing());
    }

    private String status(int title) {
        // The row is found by its title text, and the status is read from its my_item_status view.
        return text(row(settings.get(), R.id.setting_list, string(settings.get(), title)), R.id.my_item_status);
    }

    /**
     * Back on the settings screen (the UnBindActivity opened before is destroyed, as a finished
     * screen is on a device), its rows are as they were bound when it opened: only the
     * do-not-disturb row has a switch and only Exit a red title. Settings then opens anew, showing
     * the bind state stored since.
     */
    private void back() {
        // Takes the UnBindActivity through pause, stop and destroy in order, then brings Settings
        // back to the front.
        unbind.pause().stop().destroy();
        settings.pause().resume();
        // Walks the rows until row returns null past the last one.
        for (int i = 0; row(settings.get(), R.id.setting_list, i) != null; i++) {
            View row = row(settings.get(), R.id.setting_list, i);
            TextView title = row.findViewById(R.id.my_item_title);
            if (title != null) {
                String name = title.getText().toString();
                // A switch shows on exactly the disturb row; the row's name is the failure
                // message.
                assertEquals(name, name.equals(string(settings.get(), R.string.disturb)),
                        row.findViewById(R.id.sw).getVisibility() == View.VISIBLE);
                // Only the exit title is drawn in the focus colour.
                assertEquals(name, name.equals(string(settings.get(), R.string.exit)),
                        title.getCurrentTextColor() == settings.get().getColor(R.color.focus));
            }
        }
        // Settings is rebuilt so its rows read the stored bind state afresh.
        settings.pause().stop().destroy();
        settings = Robolectric.buildActivity(SettingActivity.class).setup();
    }

    /** Taps the settings row (back from an UnBindActivity opened before) and returns the UnBindActivity it opens. */
    private UnBindActivity open(int title) {
        if (unbind != null) {
            back();
        }
        row(settings.get(), R.id.setting_list, string(settings.get(), title)).performClick();
        // followController builds the UnBindActivity from the intent the tap started.
        unbind = followController(UnBindActivity.class);
        return unbind.get();
    }

    /** In the phone dialog: types the number (and password), asks for the code, and with submit types it and confirms. */
    private static void fillPhoneDialog(String phone, String password, boolean submit) {
        dialogField(R.id.bind_phone).setText(phone);
        if (password != null) {
            // Only a bind asks for a password; changes pass null.
            dialogField(R.id.bind_phone_pwd).setText(password);
        }
        // The code button asks the Backend to send a code to the typed number.
        ShadowDialog.getLatestDialog().findViewById(R.id.bind_phone_code_btn).performClick();
        if (submit) {
            // lastCode stays null until the Backend has sent a code to this number.
            await("code sent", () -> Backend.lastCode(phone) != null);
            dialogField(R.id.bind_phone_code).setText(Backend.lastCode(phone));
            confirm();
        }
    }

    private static EditText dialogField(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Taps the positive button of the latest dialog, which must be an AlertDialog for the cast to
     * hold.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
