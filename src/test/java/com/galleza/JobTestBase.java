package com.galleza;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.widget.EditText;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.galleza.storage.db.Database;
import com.galleza.storage.pref.P;
import com.galleza.ui.IntroActivity;
import com.galleza.ui.LoginActivity;
import com.galleza.ui.dialogs.PermissionsAlertDialog;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

/**
 * Runs the app as Android would, against the stand-in server (stubs/server), which is started
 * once per test JVM on a free loopback port: the manifest's content providers are created first,
 * and the app's server URL and the player's content server point at the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.Host.class)
public abstract class JobTestBase {

    private static StandInServer server;

    protected static synchronized StandInServer server() throws Exception {
        if (server == null) server = StandInServer.start(0, Paths.get("stubs/server/data"));
        return server;
    }

    protected Context context;
    /** The app run from its start, when a test runs it so; closed after the test. */
    protected AppRunner runner;

    @Before
    public void startAppAgainstStandIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        startManifestProviders(context);
        startProcessLifecycleAfresh();
        P.settings().putServerURL(server().baseUrl());
        ConfigurationManager.setContentServerUrl(context, server().contentBaseUrl());
    }

    /**
     * Android creates every manifest ContentProvider before the first activity; Robolectric only
     * when the ContentResolver is asked for one.
     */
    public static void startManifestProviders(Context context) throws Exception {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            try (ContentProviderClient client =
                         context.getContentResolver().acquireContentProviderClient(provider.authority)) {
                assertNotNull(provider.name, client);
            }
        }
    }

    /**
     * ProcessLifecycleOwner outlives Robolectric's per-test Application, with the counts of the
     * activities an earlier test left started: it is set back to a fresh process's, so that App sees
     * the app come to the foreground.
     */
    private static void startProcessLifecycleAfresh() throws Exception {
        Object owner = ProcessLifecycleOwner.get();
        for (String counter : new String[] {"mStartedCounter", "mResumedCounter"}) {
            Field f = ProcessLifecycleOwner.class.getDeclaredField(counter);
            f.setAccessible(true);
            f.setInt(owner, 0);
        }
        for (String sent : new String[] {"mPauseSent", "mStopSent"}) {
            Field f = ProcessLifecycleOwner.class.getDeclaredField(sent);
            f.setAccessible(true);
            f.setBoolean(owner, true);
        }
    }

    /**
     * Runs the main looper until the condition holds: network tasks run on their own threads and
     * post their results to it.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Starts the app from its launcher as a user does on a new phone: accepts the EULA and the
     * storage permissions, turns the guide off if it shows, and logs in; returns the screen the
     * login opens.
     */
    protected Activity startAndLogIn(String id, String password) throws Exception {
        runner = new AppRunner(null);
        runner.launch();
        runner.runUntil("EULA", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.eula_yes).performClick();
        runner.runUntil("permission rationale", () -> ShadowDialog.getLatestDialog() instanceof PermissionsAlertDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        runner.runUntil("permission request", () -> shadowOf(runner.top()).getLastRequestedPermission() != null);
        runner.answerPermissions(true); // the user grants them in the system's dialog
        runner.runUntil("guide or login", () -> runner.top() instanceof IntroActivity || runner.top() instanceof LoginActivity);
        if (runner.top() instanceof IntroActivity) {
            runner.top().findViewById(R.id.footer_show_no_more).performClick();
            runner.runUntil("login", () -> runner.top() instanceof LoginActivity);
        }
        final Activity login = runner.top();
        typeAndLogIn(login, id, password);
        runner.runUntil("login", () -> runner.top() != login && runner.top() != null);
        return runner.top();
    }

    /** Types the ID and password on the login screen and taps login, confirming the device binding. */
    protected static void typeAndLogIn(Activity login, String id, String password) {
        ((EditText) login.findViewById(R.id.et_id)).setText(id);
        ((EditText) login.findViewById(R.id.et_pw)).setText(password);
        login.findViewById(R.id.login).performClick();
        // The first login on a device asks before it binds the device.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
    }

    @After
    public void resetProcessState() throws Exception {
        if (runner != null) runner.close();
        // Static state outlives Robolectric's per-test Application.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Database.close();
        Field contents = ContentsDatabase2.class.getDeclaredField("instance");
        contents.setAccessible(true);
        contents.set(null, null);
        // P keeps its preference wrappers (and so the preferences of this test's Application).
        for (Field f : P.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            if (java.util.Map.class.isAssignableFrom(f.getType())) ((java.util.Map<?, ?>) f.get(null)).clear();
            else if (!f.getType().isPrimitive()) f.set(null, null);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
