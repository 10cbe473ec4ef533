/*
 * Follows a streamed section from the tap on the sections screen to ExoPlayer, and checks that a
 * refused course shows a message instead. The first test takes the player-scheme URI the app
 * starts and lets the package manager resolve it. It runs CustomPlayer, which forwards to
 * ExoPlayer2Activity, then answers the network warning and the continue dialog. Finally it
 * inspects the data the player read, ExoPlayer's media item and position, and the study report its
 * timer task broadcasts. Each activity is built by hand from the intent the previous step started,
 * since Robolectric records started intents rather than launching them.
 */
package com.galleza.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.ui.SectionsActivity;
import com.galleza.ui.dialogs.MyAlertDialog;
import com.google.android.exoplayer2.ExoPlayer;

import java.lang.reflect.Constructor;

import kr.ixtevio.lib.zoneplayer.CustomPlayer;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A section is streamed through the player URI, CustomPlayer and ExoPlayer2Activity. */
public class PlayStreamJobTest extends PlayJobTestBase {

    @Test
    public void streamingASectionHandsTheSignedStreamToThePlayer() throws Exception {
        logIn("alice", "alice1234");
        LectureListItem lecture = paidLecture("0101A01");
        ActivityController<SectionsActivity> sections = openSections(lecture);
        SectionListItem section = section(sections.get(), 0, 2);
        Application app = (Application) context;

        tab(sections.get(), 0).onStreamClicked(lecture, section);
        waitFor("player URI", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent uri = shadowOf(app).getNextStartedActivity();
        assertEquals(context.getString(R.string.player_scheme), uri.getData().getScheme());
        assertEquals("player", uri.getData().getHost());

        // Android hands the URI to the activity whose intent filter takes it.
        ResolveInfo target = context.getPackageManager().resolveActivity(uri, 0);
        assertEquals(CustomPlayer.class.getName(), target.activityInfo.name);
        // The explicit class name does what the system would do after resolving the URI;
        // CustomPlayer then starts ExoPlayer2Activity, whose intent is read from the next started
        // activity.
        track(Robolectric.buildActivity(CustomPlayer.class, new Intent(uri).setClassName(context, target.activityInfo.name)).setup());
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(ExoPlayer2Activity.class.getName(), forward.getComponent().getClassName());

        ActivityController<ExoPlayer2Activity> player = track(Robolectric.buildActivity(ExoPlayer2Activity.class, forward).setup());
        // Over mobile data with "Wi-Fi only" on, the player asks before it streams.
        waitFor("network warning", () -> playerDialog(player.get()) != null);
        acceptNetworkWarning(player.get());
        // It was stopped at 700 s: once it has read the URI, the player asks whether to continue from there.
        waitFor("continue dialog", () -> player.get().getSupportFragmentManager().findFragmentByTag("ZONEPLAYER_DIALOG") != null);
        // The player's data sits in a static field, so it is read with a null target.
        ZonePlayerData data = (ZonePlayerData) field(null, "data");
        // the section's URL with the stream key ZoneAuthGate signed for the user
        assertTrue(section.getSecUrl(), section.getSecUrl().endsWith("/galleza/0101A01/s02_sd.mp4"));
        // The mrl is the section URL plus a query that starts with the URL-encoded user id ('@'
        // becomes %40) followed by an expiry; the rest of the signature is not pinned.
        assertTrue(data.mrl, data.mrl.startsWith(section.getSecUrl() + "?uid=alice%40galleza&exp="));
        assertEquals("2강. 부동산의 개념과 분류", data.playTitle);
        assertEquals("700", data.playCurTime);
        DialogFragment dialog = (DialogFragment) player.get().getSupportFragmentManager().findFragmentByTag("ZONEPLAYER_DIALOG");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work of the click run before ExoPlayer is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ExoPlayer exo = (ExoPlayer) field(player.get(), "player");
        assertEquals(Uri.parse(data.mrl), exo.getCurrentMediaItem().playbackProperties.uri);
        // The 700 in playCurTime is seconds and becomes 700 000 ms in ExoPlayer's position, which
        // shows the positive button resumed playback rather than restarting it.
        assertEquals(700_000, exo.getCurrentPosition());

        // Each study period the player reports from its timer's thread, which reads the player.
        Constructor<?> report = Class.forName(ExoPlayer2Activity.class.getName() + "$RateStudyTimerTask")
                .getDeclaredConstructor(ExoPlayer2Activity.class);
        report.setAccessible(true);
        Throwable[] thrown = new Throwable[1];
        Thread timer = new Thread((Runnable) report.newInstance(player.get()));
        timer.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        timer.start();
        timer.join();
        assertNull(thrown[0]);
        // The task's report reaches the app as an action_study_history broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "action_study_history".equals(i.getAction())));
    }

    @Test
    public void refusedStreamSaysWhyAndOpensNoPlayer() throws Exception {
        logIn("alice", "alice1234");
        LectureListItem ended = paidLecture("0201C03");
        ActivityController<SectionsActivity> sections = openSections(ended);

        // Course 0201C03 has ended, so the stream is refused: the message dialog must show
        // lecture_not_available and no activity may be started.
        tab(sections.get(), 0).onStreamClicked(ended, section(sections.get(), 0, 1));
        waitFor("refusal", () -> ShadowDialog.getLatestDialog() instanceof MyAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(context.getString(R.string.lecture_not_available), message.getText().toString());
        assertNull(shadowOf((Application) context).getNextStartedActivity());
    }

}
