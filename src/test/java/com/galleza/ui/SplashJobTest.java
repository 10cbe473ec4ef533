package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galleza.App;
import com.galleza.AppRunner;
import com.galleza.JobTestBase;
import com.galleza.R;
import com.galleza.storage.pref.P;
import com.galleza.ui.dialogs.PermissionsAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app started as the start command starts it (StartApp): the EULA first, then the storage
 * permissions, then the free account's provisioning against the stand-in server.
 */
public class SplashJobTest extends JobTestBase {

    private final AppRunner runner = new AppRunner(null);

    @After
    public void closeApp() {
        runner.close();
    }

    @Test
    public void firstStartAsksEulaAndPermissionsThenProvisionsAndOpensIntroOrLogin() throws Exception {
        final Activity splash = runner.launch();
        runner.runUntilQuiet();
        assertTrue(splash instanceof SplashActivity);
        final Dialog eula = ShadowDialog.getShownDialogs().get(0);
        final DialogFragment fragment = (DialogFragment) ((FragmentActivity) splash)
                .getSupportFragmentManager().findFragmentByTag("eula");
        assertSame(fragment.getDialog(), eula);

        eula.findViewById(R.id.eula_yes).performClick();
        assertEquals(P.settings().getEULACurrent(), P.settings().getEULAVersion());
        runner.runUntilQuiet();
        final PermissionsAlertDialog rationale = (PermissionsAlertDialog) ShadowDialog.getLatestDialog();
        rationale.findViewById(R.id.yes).performClick();
        runner.runUntilQuiet();
        runner.answerPermissions(true); // the user grants them in the system's dialog
        runner.runUntilQuiet();

        assertFalse(App.provisioner().isNotProvisionedForUser("mltests"));
        final Activity next = runner.top();
        assertTrue(String.valueOf(next), next instanceof IntroActivity || next instanceof LoginActivity);
    }

    @Test
    public void decliningTheEulaEndsTheApp() throws Exception {
        runner.launch();
        runner.runUntilQuiet();
        ShadowDialog.getShownDialogs().get(0).findViewById(R.id.eula_no).performClick();
        runner.runUntilQuiet();
        assertNull(runner.top());
        assertEquals(0, P.settings().getEULAVersion());
    }
}
