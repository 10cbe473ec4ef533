package com.galleza.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.JobTestBase;
import com.galleza.R;
import com.galleza.data.DrawerItem;
import com.galleza.ui.dialogs.MyAlertDialog;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job tests that need a logged-in user: the user logs in through LoginActivity first, as in
 * LoginJobTest, and screens are then opened the way the drawer opens them.
 */
public abstract class LoggedInJobTestBase extends JobTestBase {

    /** The finished login screen, which stands for the screen the drawer is opened on. */
    protected LoginActivity home;
    /** The screen the login opens. */
    protected Intent landing;

    protected void logIn(String id, String password) throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        home = controller.get();
        ((EditText) home.findViewById(R.id.et_id)).setText(id);
        ((EditText) home.findViewById(R.id.et_pw)).setText(password);
        home.findViewById(R.id.login).performClick();
        // the first login on a device asks before it binds the device
        ((MyAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button1).performClick();
        waitFor("login", () -> home.isFinishing());
        controller.pause();
        landing = shadowOf(home).getNextStartedActivity();
    }

    /** Taps the drawer item and returns the intent it starts. */
    protected Intent openFromDrawer(int itemId) {
        DrawerItem item = null;
        for (DrawerItem i : DrawerItem.getItems()) if (i.id == itemId) item = i;
        assertNotNull("drawer item " + itemId, item);
        assertTrue(item.start(home));
        return shadowOf(home).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the system would. */
    protected static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Waits until the list is loaded: the condition holds and the screen's progress view is
     * hidden again (the list's items fill in on the loading thread before the list is told).
     */
    protected static void waitForList(String what, Activity screen, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, () -> condition.getAsBoolean() && screen.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
    }

    /** Lays a list out, so its rows show what it holds. */
    protected static void layOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
    }

    /** Clicks row {@code position} of a laid-out list. */
    protected static void clickRow(RecyclerView list, int position) {
        layOut(list);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        holder.itemView.performClick();
    }
}
