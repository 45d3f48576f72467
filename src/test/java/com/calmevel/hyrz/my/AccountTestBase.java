package com.calmevel.hyrz.my;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.hyrz.JobTestBase;
import com.calmevel.hyrz.R;
import com.calmevel.hyrz.controller.HomeActivity;
import com.calmevel.hyrz.model.my.SettingActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the account tests share: the My tab, rows of the settings-style lists, fields and toasts. */
abstract class AccountTestBase extends JobTestBase {

    /** Opens the app's home screen and taps the My tab. */
    static HomeActivity openMyTab() {
        HomeActivity home = launch(HomeActivity.class, null);
        click(home, R.id.my);
        await("My tab rows", () -> row(home, R.id.fragment_my_rv, 1) != null);
        return home;
    }

    /** The row at the adapter position of the list, or null while it is not laid out. */
    static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        if (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() <= position) {
            return null;
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The row of the list whose title is the given text. */
    static View row(Activity activity, int listId, String title) {
        for (int i = 0; row(activity, listId, i) != null; i++) {
            TextView t = row(activity, listId, i).findViewById(R.id.my_item_title);
            if (t != null && title.contentEquals(t.getText())) {
                return row(activity, listId, i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens Settings from the My tab. */
    static ActivityController<SettingActivity> openSettings() {
        HomeActivity home = openMyTab();
        assertTrue(row(home, R.id.fragment_my_rv, string(home, R.string.setting)).performClick());
        return followController(SettingActivity.class);
    }

    /** As follow, keeping the controller to take the screen through later steps of its life. */
    static <T extends Activity> ActivityController<T> followController(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String string(Activity activity, int id) {
        return activity.getString(id);
    }

    /** Waits for a toast with this text. */
    static void awaitToast(String expected) {
        await("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }
}
