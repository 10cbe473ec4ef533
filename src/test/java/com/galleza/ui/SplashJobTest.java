/*
 * Starts the app from its splash screen through an AppRunner and checks three paths. The first
 * test goes through every step to my class. The second test presets the EULA and storage
 * permissions so that only the boot and provisioning remain, then leaves and returns twice during
 * them. The third test declines the EULA.
 */
package com.galleza.ui;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galleza.App;
import com.galleza.AppRunner;
import com.galleza.JobTestBase;
import com.galleza.R;
import com.galleza.storage.pref.P;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app started as the start command starts it (StartApp): the EULA first, then the storage
 * permissions, then the free account's provisioning against the stand-in server, then the login.
 */
public class SplashJobTest extends JobTestBase {

    @Test
    public void firstStartAsksEulaAndPermissionsThenProvisionsAndALoginLandsOnMyClass() throws Exception {
        // startAndLogIn returns the screen that the login lands on.
        final Activity myClass = startAndLogIn("alice", "alice1234");
        // Accepting the EULA stores the current version as the accepted one.
        assertEquals(P.settings().getEULACurrent(), P.settings().getEULAVersion());
        assertFalse(App.provisioner().isNotProvisionedForUser("mltests"));
        assertTrue(String.valueOf(myClass), myClass instanceof LecturesPaidActivity);
    }

    @Test
    public void leavingTheSplashWhileItBootsAndComingBackBootsOnce() throws Exception {
        // The EULA and storage permissions are preset so the splash skips both prompts and goes
        // straight to its boot.
        P.settings().putEULAVersion(P.settings().getEULACurrent());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        runner = new AppRunner(null);
        runner.launch();
        runner.leaveAndReturn(); // while the boot waits its delay
        // Advancing the main looper's clock by 1.5 s lets delayed boot work run before the second
        // departure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        runner.leaveAndReturn(); // while the provisioning runs
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        runner.runUntilQuiet();
        // Exactly one LoginActivity among the started screens means that leaving and returning
        // twice did not start a second boot.
        assertEquals(runner.startedScreens().toString(), 1,
                Collections.frequency(runner.startedScreens(), LoginActivity.class.getName()));
    }

    @Test
    public void decliningTheEulaEndsTheApp() throws Exception {
        runner = new AppRunner(null);
        runner.launch();
        runner.runUntilQuiet();
        // The first dialog shown is the EULA, and eula_no declines it.
        ShadowDialog.getShownDialogs().get(0).findViewById(R.id.eula_no).performClick();
        runner.runUntilQuiet();
        // No screen is left on top, so the app has ended.
        assertNull(runner.top());
        // The accepted version stays 0, so the next start asks for the EULA again.
        assertEquals(0, P.settings().getEULAVersion());
    }
}
