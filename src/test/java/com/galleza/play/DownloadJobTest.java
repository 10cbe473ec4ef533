/*
 * Drives section downloads from the sections screen's downloads tab and checks the bytes on disk,
 * the stored section rows and the player library's download database. Each test logs in, loads a
 * paid lecture, creates both download services and opens the sections screen; the start commands
 * the app sends to the services are handed on by deliverServiceStarts inside waitFor loops.
 * HeldDownload, registered as a queue callback, blocks a download at its start so the test can
 * pause or stop it partway through a file.
 */
package com.galleza.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galleza.App;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.mlearning2.IDownloadQueueService;
import com.galleza.mlearning2.IDownloadQueueServiceCallback;
import com.galleza.ui.SectionsActivity;
import com.galleza.ui.fragments.SectionsFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService3;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Sections are downloaded through the download queue and the player's download service. */
public class DownloadJobTest extends PlayJobTestBase {

    @Test
    public void downloadedSectionsHoldTheServersBytesAndAreMarkedDownloaded() throws Exception {
        logIn("alice", "alice1234");
        LectureListItem lecture = paidLecture("0101A01");
        createDownloadServices();
        ActivityController<SectionsActivity> sections = openSections(lecture);
        ContentFileManager files = ContentFileManager.getInstance(context);
        // This course's downloads are written here, one file per section named by its section
        // number plus .mp4.
        File dir = files.makeSubDirectory("45", lecture.CrsCode);
        // The expected bytes are fetched straight from the content server, with the same user id
        // header the download service sends.
        byte[] firstBytes = contentOf("B/galleza/0101A01/s01_sd.mp4", "alice@galleza");
        byte[] secondBytes = contentOf("B/galleza/0101A01/s02_sd.mp4", "alice@galleza");
        // the second section was cut off in an earlier run: its first part is there already
        Files.write(new File(dir, "2.mp4").toPath(), Arrays.copyOf(secondBytes, 50_000));

        // The first section downloads from nothing, while the second must finish from the 50,000
        // bytes already on disk; both must then equal the server's files byte for byte.
        download(sections.get(), lecture, 1);
        download(sections.get(), lecture, 2);

        assertArrayEquals(firstBytes, Files.readAllBytes(new File(dir, "1.mp4").toPath()));
        assertArrayEquals(secondBytes, Files.readAllBytes(new File(dir, "2.mp4").toPath()));
        // The section row links through fileId to the player database row, which records the
        // file's path and the section number as lectureId.
        SectionListItem done = App.db().sectionList().selectByCourseSection(lecture.userId, lecture.CrsCode, 1);
        ZoneDownloadData row = ContentsDatabase2.getInstance(context).getFileInfoDetail(done.fileId);
        assertEquals(new File(dir, "1.mp4").getPath(), row.filePath);
        assertEquals("1", row.lectureId);
    }

    @Test
    public void pausedDownloadContinuesWhereItStoppedAndAStoppedOneIsDropped() throws Exception {
        logIn("alice", "alice1234");
        LectureListItem lecture = paidLecture("0101A01");
        createDownloadServices();
        ActivityController<SectionsActivity> sections = openSections(lecture);
        SectionsFragment tab = tab(sections.get(), 1);
        File dir = ContentFileManager.getInstance(context).makeSubDirectory("45", lecture.CrsCode);
        HeldDownload held = new HeldDownload();
        // Registered on the queue service's binder so that its onStarted runs when a download
        // starts and can hold it there.
        IDownloadQueueService.Stub.asInterface(queueService.get().onBind(null)).registerCallback(held);

        SectionListItem first = section(sections.get(), 1, 1);
        tab.onEnqueueClicked(lecture, first, false);
        held.awaitStart(this);
        // Pausing while the download is held at its first bytes leaves a part file behind.
        tab.onPauseClicked(lecture, first);
        waitFor("pause", () -> {
            deliverServiceStarts();
            // still queued, no longer downloading
            return App.videoQueue().hasItem() && !App.videoQueue().isDownloading() && DownloadService3.getActiveDownload() == null;
        });
        long part = new File(dir, "1.mp4").length();
        // The hold keeps the part below the full file, so the continued download still has bytes
        // left to fetch.
        assertTrue(part > 0 && part < 150_000);

        // Released before continuing so the resumed download is not held; both latches stay at
        // zero for that run.
        held.release();
        tab.onContinueClicked(lecture, first);
        waitFor("continued download", () -> {
            deliverServiceStarts();
            return downloadStatus(lecture, 1) == 7;
        });
        // The finished file matches the server's bytes in full.
        assertArrayEquals(contentOf("B/galleza/0101A01/s01_sd.mp4", "alice@galleza"),
                Files.readAllBytes(new File(dir, "1.mp4").toPath()));

        // stopping the running download drops it with its part file; the next one waits paused
        SectionListItem second = section(sections.get(), 1, 2), third = section(sections.get(), 1, 3);
        // Fresh latches, so the second section's download is held at its start just as the first
        // was.
        held.hold();
        tab.onEnqueueClicked(lecture, second, false);
        held.awaitStart(this);
        tab.onEnqueueClicked(lecture, third, false);
        // Status 1 shows the third section waiting in the queue behind the held second one.
        waitFor("queued", () -> downloadStatus(lecture, 3) == 1);
        tab.onStopClicked(lecture, second);
        waitFor("stop", () -> {
            deliverServiceStarts();
            // -1 means the second section no longer has any row, as downloadStatus reports.
            return downloadStatus(lecture, 2) == -1 && !new File(dir, "2.mp4").exists() && downloadStatus(lecture, 3) == 2;
        });
    }

    /** A queue client that holds a download at its first bytes, as a slow network would. */
    private static final class HeldDownload extends IDownloadQueueServiceCallback.Stub {
        /**
         * volatile because hold replaces both latches from the test thread while onStarted reads
         * them on the thread that reports the start.
         */
        private volatile CountDownLatch started = new CountDownLatch(1), released = new CountDownLatch(1);

        @Override
        public void onStarted(String crsCode, int secNo) {
            // Signals the test, then blocks the reporting download until release or until 20
            // seconds pass, so its file stays partial in the meantime.
            started.countDown();
            try {
                released.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // the download was cancelled
            }
        }

        @Override
        public void onChange(String crsCode, int secNo, int fileId, int downloadStatus) { }

        @Override
        public void onProgress(String crsCode, int secNo, int progress, int total) { }

        void awaitStart(PlayJobTestBase test) throws InterruptedException {
            // Start commands are delivered inside the wait, since the download cannot begin until
            // the services receive them.
            waitFor("download start", () -> {
                test.deliverServiceStarts();
                return started.getCount() == 0;
            });
        }

        void release() {
            released.countDown();
        }

        /**
         * Must run before the next enqueue, or onStarted would find the already released latch and
         * not block.
         */
        void hold() {
            started = new CountDownLatch(1);
            released = new CountDownLatch(1);
        }
    }
}
