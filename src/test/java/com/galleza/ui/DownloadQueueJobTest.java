/*
 * Drives the download queue screen end to end. The first test queues a section from My class and
 * the sections screen, opens the queue screen, and waits until that section's download status
 * reaches 7. The second test holds a download at its start with a registered service callback. It
 * then checks that the queue screen shows a lecture header row followed by the section row, and
 * that tapping the section row's switch pauses the download. Both tests use PlayJobTestBase
 * helpers such as section, tab, downloadStatus and waitFor, and lay rows out through
 * LoggedInJobTest.row.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.mlearning2.IDownloadQueueService;
import com.galleza.mlearning2.IDownloadQueueServiceCallback;
import com.galleza.play.PlayJobTestBase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The download queue screen lists the queued sections by lecture and controls them. */
public class DownloadQueueJobTest extends PlayJobTestBase {

    @Test
    public void aSectionQueuedFromMyClassDownloadsWhileTheQueueScreenIsOpen() throws Exception {
        onWifi();
        Activity myClass = startAndLogIn("alice", "alice1234");
        RecyclerView lectures = myClass.findViewById(android.R.id.list);
        // The null check covers the time before the screen sets its adapter, and the wait ends
        // only when exactly two courses are listed.
        runner.runUntil("course list", () -> lectures.getAdapter() != null && lectures.getAdapter().getItemCount() == 2);
        // Tapping the main layout of the first course opens its sections screen.
        LoggedInJobTest.row(lectures, 0).findViewById(R.id.main_layout).performClick();
        // runner.top() is the screen currently on top, so this waits both for the sections screen
        // to arrive and for section(…, 1, 1) to stop returning null.
        runner.runUntil("sections", () -> runner.top() instanceof SectionsActivity && section((SectionsActivity) runner.top(), 1, 1) != null);
        SectionsActivity sections = (SectionsActivity) runner.top();
        SectionListItem first = section(sections, 1, 1);
        ((ViewPager) sections.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Page 1 must be current before tab(sections, 1) has a view, and the control on that
        // page's first row queues the section.
        LoggedInJobTest.row(tab(sections, 1).requireView().findViewById(android.R.id.list), 0).findViewById(R.id.action_control).performClick();

        sections.findViewById(R.id.download_queue_button).performClick();
        runner.runUntil("download queue screen", () -> runner.top() instanceof DownloadQueueActivity);
        // The status is read through the lecture attached to the queued section, so the wait
        // follows the same item the row click queued.
        runner.runUntil("download", () -> downloadStatus(first.lectureListItem, 1) == 7);
    }

    @Test
    public void queuedSectionShowsUnderItsLectureAndItsRowPausesTheDownload() throws Exception {
        logIn("alice", "alice1234");
        LectureListItem lecture = paidLecture("0101A01");
        // The download services must exist before the callback is registered on queueService
        // below.
        createDownloadServices();
        ActivityController<SectionsActivity> sections = openSections(lecture);
        // holds the download at its first bytes, as a slow network would
        CountDownLatch started = new CountDownLatch(1), released = new CountDownLatch(1);
        // Binding by calling onBind directly registers the callback without a service connection.
        // onStarted counts down started and then blocks on released, for at most 20 seconds, so
        // the download cannot move past its start until the finally block lets it go.
        IDownloadQueueService.Stub.asInterface(queueService.get().onBind(null)).registerCallback(new IDownloadQueueServiceCallback.Stub() {
            @Override
            public void onStarted(String crsCode, int secNo) {
                started.countDown();
                try {
                    released.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // the download was cancelled
                }
            }

            // Change and progress events are not needed here and are ignored.
            @Override
            public void onChange(String crsCode, int secNo, int fileId, int downloadStatus) { }

            @Override
            public void onProgress(String crsCode, int secNo, int progress, int total) { }
        });
        SectionListItem first = section(sections.get(), 1, 1);
        // The enqueue call goes straight to the tab's handler, not through a row click.
        tab(sections.get(), 1).onEnqueueClicked(lecture, first, false);
        // Service starts are delivered on each poll. The condition needs both the callback to have
        // fired and the lecture's status for section 1 to read 4.
        waitFor("download start", () -> {
            deliverServiceStarts();
            return started.getCount() == 0 && downloadStatus(lecture, 1) == 4;
        });

        // The finally block releases the blocked callback even if an assertion fails, so the
        // callback's thread never waits out the full 20 seconds.
        try {
            DownloadQueueActivity queue = track(Robolectric.buildActivity(DownloadQueueActivity.class).setup()).get();
            RecyclerView list = queue.findViewById(android.R.id.list);
            // Row 0 is the lecture header carrying the course name, and row 1 is the queued
            // section carrying its section name.
            assertEquals(lecture.CrsName, ((TextView) LoggedInJobTest.row(list, 0).findViewById(R.id.lecture_title)).getText().toString());
            assertEquals(first.SecName, ((TextView) LoggedInJobTest.row(list, 1).findViewById(R.id.section_title)).getText().toString());
            // Two rows means only the one lecture and its one section are listed.
            assertEquals(2, list.getAdapter().getItemCount());

            // The switch on the section row, not the lecture header, is what pauses.
            LoggedInJobTest.row(list, 1).findViewById(R.id.action_switch).performClick();
            waitFor("pause", () -> {
                deliverServiceStarts();
                // still queued, no longer downloading
                return App.videoQueue().hasItem() && !App.videoQueue().isDownloading() && DownloadService3.getActiveDownload() == null;
            });
        } finally {
            // Releasing only after the pause check means the download could not finish before the
            // pause was tested.
            released.countDown();
        }
    }
}
