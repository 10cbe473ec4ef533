/*
 * Tests the login screen through JobTestBase.typeAndLogIn. A paid account logs in and the finished
 * screen starts My class. A blank id is refused with the login_failed message. A wrong password
 * leaves the user logged out. typeAndLogin builds a fresh screen each time and keeps its
 * controller in the field so a test can pause it afterwards.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galleza.App;
import com.galleza.JobTestBase;
import com.galleza.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoginJobTest extends JobTestBase {

    private ActivityController<LoginActivity> controller;

    private LoginActivity typeAndLogin(String id, String password) throws Exception {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        typeAndLogIn(activity, id, password);
        return activity;
    }

    @Test
    public void paidUserLogsInAndLandsOnMyClass() throws Exception {
        LoginActivity activity = typeAndLogin("alice", "alice1234");
        waitFor("login", () -> activity.isFinishing());
        controller.pause();
        assertTrue(App.auth().isLoggedIn());
        assertTrue(App.auth().isPaidUser());
        // The next started intent must name LecturesPaidActivity, the paid user's landing screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LecturesPaidActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void blankIdIsRefusedBeforeTheDeviceIsAskedFor() throws Exception {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.et_pw)).setText("alice1234");
        // Only the password is filled in before the click.
        controller.get().findViewById(R.id.login).performClick();
        // The dialog is read right after the click with no wait, so the refusal must be shown
        // synchronously.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(context.getString(R.string.login_failed), message.getText().toString());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity activity = typeAndLogin("alice", "wrong");
        // The wait requires that more than one dialog has been shown, that the latest one is still
        // showing, and that the screen has neither finished nor logged the user in.
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !activity.isFinishing() && !App.auth().isLoggedIn() && ShadowDialog.getShownDialogs().size() > 1);
        assertFalse(App.auth().isLoggedIn());
    }
}
