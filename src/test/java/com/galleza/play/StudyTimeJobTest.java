/*
 * Drives the path from the player's study broadcast to the server and back. The test marks a
 * section as playing and sends the broadcast the player would. It waits for the app to start
 * StudyTimeService with a record stored in the studyRate table, then runs that service by hand.
 * The first test checks that an accepted report is deleted locally and added to the section's
 * study time on the server. The second checks three refusals, each of which must broadcast a quit
 * request to the player and open AlertDialogActivity with the matching message.
 */
package com.galleza.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.services.StudyTimeService;
import com.galleza.storage.pref.P;
import com.galleza.ui.SectionsActivity;
import com.galleza.ui.dialogs.AlertDialogActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The player's study reports reach the server through the study time service. */
public class StudyTimeJobTest extends PlayJobTestBase {

    @Test
    public void studyReportOfThePlayingSectionIsRecordedLive() throws Exception {
        useOwnServer();
        logIn("alice", "alice1234");
        LectureListItem lecture = paidLecture("0101A01");
        ActivityController<SectionsActivity> sections = openSections(lecture);
        // The section starts at 10 minutes, so the 5-minute report below can be checked as 15.
        assertEquals(10, section(sections.get(), 0, 2).SecStudyTime);
        play(sections.get(), lecture, 2);

        report(lecture, 2, 5.0, 900);
        runStudyTimeService();

        // An empty table means the record was uploaded and removed.
        assertNull(App.db().studyRate().select());
        sections.pause().stop().destroy();
        // the server counts the five minutes to the section: 10 + 5
        sections = openSections(lecture);
        assertEquals(15, section(sections.get(), 0, 2).SecStudyTime);
    }

    @Test
    public void refusedLiveReportsMakeThePlayerQuit() throws Exception {
        useOwnServer();
        logIn("alice", "alice1234");
        LectureListItem lecture = paidLecture("0101A01");
        ActivityController<SectionsActivity> sections = openSections(lecture);
        AtomicInteger quitRequests = new AtomicInteger();
        // Each RequestPlayer broadcast is counted; the count rises by one per refusal and is
        // checked as 1, 2 and 3 below.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                quitRequests.incrementAndGet();
            }
        }, new IntentFilter("intent.action.kr.ixtevio.lib.zoneplayer.RequestPlayer"));

        // 3: the section's study time is used up (three times its 30 minutes; 30 studied before)
        play(sections.get(), lecture, 1);
        // 30 minutes studied before plus 60 reaches the limit of 90 exactly, so no quit is asked
        // for; the next 1.5 takes the total to 91.5, and the report is refused.
        report(lecture, 1, 60.0, 600);
        runStudyTimeService();
        assertEquals(0, quitRequests.get());
        report(lecture, 1, 1.5, 690);
        runStudyTimeService();
        assertPlayerQuits(quitRequests, 1, R.string.lecture_time_over);

        // 13: a section of a course that has ended, as when it ends while the section plays
        LectureListItem ended = paidLecture("0201C03");
        P.player().setPlayingLecture(ended, section(openSections(ended).get(), 0, 1));
        report(ended, 1, 1.5, 60);    // the first report after a change of section only starts the count
        report(ended, 1, 1.5, 150);
        runStudyTimeService();
        assertPlayerQuits(quitRequests, 2, R.string.lecture_not_available);

        // 4: the same account starts playing live on another phone
        useOwnServer();
        play(sections.get(), lecture, 2);
        report(lecture, 2, 1.5, 60);
        String thisPhone = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Changing ANDROID_ID makes this report come from another device id. It is restored before
        // the next report, so that report comes from this phone while the other one is live.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "another-phone");
        report(lecture, 2, 1.5, 150);
        runStudyTimeService();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, thisPhone);
        report(lecture, 2, 1.5, 240);
        runStudyTimeService();
        assertPlayerQuits(quitRequests, 3, R.string.lecture_being_viewed_already);
    }

    /**
     * Idles the main looper so the refusal's broadcast and dialog start are delivered. It then
     * checks the running quit count, and that the next started activity is AlertDialogActivity
     * carrying the given message in extra m.
     */
    private void assertPlayerQuits(AtomicInteger quitRequests, int count, int message) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, quitRequests.get());
        Intent dialog = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(context.getString(message), dialog.getStringExtra("m"));
    }

    /** Streams a section: the app marks it as the one playing. */
    private void play(SectionsActivity sections, LectureListItem lecture, int secNo) throws Exception {
        Application app = (Application) context;
        tab(sections, 0).onStreamClicked(lecture, section(sections, 0, secNo));
        waitFor("player URI", () -> shadowOf(app).peekNextStartedActivity() != null);
        // The player URI only shows that the section was marked; clearing it keeps later checks of
        // started activities to the dialog.
        shadowOf(app).clearNextStartedActivities();
    }

    /** What the player broadcasts every study period while it plays. */
    private void report(LectureListItem lecture, int secNo, double minutes, long position) throws Exception {
        // Base and rate time are both the given minutes; progress and bookmarks are empty strings.
        JSONObject json = new JSONObject().put("course-id", lecture.CrsCode).put("lecture-id", secNo)
                .put("base-time", minutes).put("rate-time", minutes).put("current-position", position)
                .put("progress-time", "").put("bookmark-list", "").put("is-playing", true);
        context.sendBroadcast(new Intent("action_study_history").putExtra("key_study_history", json.toString()));
    }

    /** Runs the study time service for the start the app asked for. */
    private void runStudyTimeService() throws Exception {
        Application app = (Application) context;
        // Started services other than StudyTimeService are taken off the queue one poll at a time.
        // The wait ends only once the next start is StudyTimeService and a study record is stored
        // for it to upload.
        waitFor("study time service start", () -> {
            Intent next = shadowOf(app).peekNextStartedService();
            if (next != null && !next.getComponent().getClassName().equals(StudyTimeService.class.getName())) {
                shadowOf(app).getNextStartedService();
            }
            return next != null && next.getComponent().getClassName().equals(StudyTimeService.class.getName())
                    && App.db().studyRate().select() != null;
        });
        // The intent service runs on the test thread with the start intent the app queued.
        Robolectric.buildIntentService(StudyTimeService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }
}
