package com.galleza.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.JobTestBase;
import com.galleza.R;
import com.galleza.data.DrawerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Job tests that start logged in, through LoginActivity as a user does.
 */
public abstract class LoggedInJobTest extends JobTestBase {

    /** The finished login screen of logIn, which stands for the screen the drawer is opened on. */
    protected LoginActivity home;
    /** The screen logIn's login opens. */
    protected Intent landing;

    /** Starts the activity an intent names, as the system would. */
    protected static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Logs a user in through LoginActivity and keeps the finished login screen as the drawer's host. */
    protected void logIn(String id, String password) throws Exception {
        ActivityController<LoginActivity> controller = open(LoginActivity.class, null);
        home = controller.get();
        typeAndLogIn(home, id, password);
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

    /**
     * Waits until the list is loaded: the condition holds and the screen's progress view is
     * hidden again (the list's items fill in on the loading thread before the list is told).
     */
    protected static void waitForList(String what, Activity screen, BooleanSupplier condition) throws InterruptedException {
        waitFor(what, () -> condition.getAsBoolean() && screen.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
    }

    /** Clicks row {@code position} of a list. */
    protected static void clickRow(RecyclerView list, int position) {
        row(list, position).performClick();
    }

    /**
     * Logs in with the free button: it provisions the common account, as every app start does
     * (Splash), and lands on the free lectures. Returns the screen LoginActivity starts.
     */
    protected Intent logInFree() throws Exception {
        ActivityController<LoginActivity> login = open(LoginActivity.class, null);
        login.get().findViewById(R.id.login_free).performClick();
        return landing(login);
    }

    /** Logs in alice (a paid account) after the common account is provisioned. */
    protected Intent logInPaid() throws Exception {
        logInFree();
        ActivityController<LoginActivity> login = open(LoginActivity.class, null);
        typeAndLogIn(login.get(), "alice", "alice1234");
        return landing(login);
    }

    /** A row of a list screen, laid out as on a tall phone screen. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of one view in each row of a list screen. */
    protected static List<String> shown(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        return texts;
    }

    private static Intent landing(ActivityController<LoginActivity> login) throws Exception {
        final Activity activity = login.get();
        waitFor("login", activity::isFinishing);
        login.pause().stop().destroy();
        return shadowOf(activity).getNextStartedActivity();
    }
}
