/*
 * Seeds a finished download through downloaded(), which writes a file to disk, a file record, and
 * the video queue's saved item. The test then walks the offline library: the lecture list, then
 * its sections, then a select-all delete. It checks that the file is gone, that the file record's
 * path has changed, that the section table is empty, and that the restarted library lists nothing.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.storage.VideoQueue;
import com.galleza.ui.dialogs.MyAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class OfflineLibraryJobTest extends LoggedInJobTest {

    /**
     * Stores a finished download of the section as the download queue and service do; the
     * stand-in serves plain files, which are kept without a certificate.
     */
    private ZoneDownloadReqData downloaded(LectureListItem lecture, SectionListItem section) throws Exception {
        // The section is offered to the queue before the request is built and saved.
        App.videoQueue().offer(false, lecture, section);
        ZoneDownloadReqData req = VideoQueue.createItem(lecture, section);
        req.isCert = 0;
        // createTime is stored in seconds.
        req.createTime = System.currentTimeMillis() / 1000;
        // The file path is the certificate file name the content manager derives for this site,
        // course, lecture and file, with ".mp4" appended.
        req.filePath = ContentFileManager.getInstance(context)
                .parseCertificateFileName(req.siteId, req.courseId, req.lectureId, req.fileName, true) + ".mp4";
        File video = new File(req.filePath);
        video.getParentFile().mkdirs();
        // A real 4096-byte file is written so the later exists() check proves the delete removed
        // it.
        Files.write(video.toPath(), new byte[4096]);
        // The database returns a long id, which is narrowed to the int the request holds.
        req.fileId = (int) ContentsDatabase2.getInstance(context).addFileInfo(req);
        // Status 7 is the value the queue saves for this finished download.
        req.downloadStatus = 7;
        assertTrue(App.videoQueue().save(req));
        return req;
    }

    @Test
    public void aDownloadedSectionIsListedOfflineAndDeleted() throws Exception {
        // The lecture as My class lists it (tapping it hands it to its sections).
        LecturesPaidActivity myClass = open(LecturesPaidActivity.class, logInPaid()).get();
        RecyclerView lectures = myClass.findViewById(android.R.id.list);
        SwipeRefreshLayout loading = myClass.findViewById(R.id.swipe_refresh_layout);
        waitFor("course list", () -> lectures.getAdapter().getItemCount() == 2 && !loading.isRefreshing());
        row(lectures, 0).findViewById(R.id.main_layout).performClick();
        // The lecture is taken from the intent My class starts under the extra "l", so it matches
        // what the app hands to its sections.
        LectureListItem lecture = shadowOf(myClass).getNextStartedActivity().getParcelableExtra("l");
        SectionListItem section = new SectionListItem(1, "부동산학개론 오리엔테이션", 30, "이론", 0,
                "http://m.site.land.vod.example/galleza/0101A01/s01_sd.mp4",
                "http://m.site.land.vod.example/galleza/0101A01/s01_hd.mp4", "");
        // userId and CrsCode are copied from the lecture so the section belongs to it.
        section.userId = lecture.userId;
        section.CrsCode = lecture.CrsCode;
        ZoneDownloadReqData file = downloaded(lecture, section);

        ActivityController<LecturesOfflineActivity> library =
                open(LecturesOfflineActivity.class, new Intent(context, LecturesOfflineActivity.class));
        RecyclerView offline = library.get().findViewById(android.R.id.list);
        waitFor("offline lectures", () -> offline.getAdapter().getItemCount() == 1);
        assertEquals(List.of("부동산학개론 기본강의"), shown(offline, R.id.lecture_title));
        row(offline, 0).performClick();
        Intent sectionsIntent = shadowOf(library.get()).getNextStartedActivity();
        // The library is stopped but not destroyed, so it can be restarted after the delete and
        // reload its list.
        library.pause().stop();

        SectionsOfflineActivity sections = open(SectionsOfflineActivity.class, sectionsIntent).get();
        RecyclerView downloads = sections.findViewById(android.R.id.list);
        waitFor("offline sections", () -> downloads.getAdapter().getItemCount() == 1);
        assertEquals(List.of("부동산학개론 오리엔테이션"), shown(downloads, R.id.section_title));

        sections.findViewById(R.id.multi_select_button).performClick();
        sections.findViewById(R.id.select_all_button).performClick();
        sections.findViewById(R.id.delete_many_button).performClick();
        ((MyAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button1).performClick();
        // With nothing left, the sections screen closes.
        waitFor("delete", sections::isFinishing);

        assertFalse(new File(file.filePath).exists());
        // After the delete, the file record no longer points at the removed path.
        assertNotEquals(file.filePath, ContentsDatabase2.getInstance(context).getFileInfoDetail(file.fileId).filePath);
        assertTrue(App.db().sectionList().select().isEmpty());
        // Restarting and resuming the library reloads it, and with no downloads left it must list
        // nothing.
        library.start().resume();
        waitFor("offline lectures reloaded", () -> offline.getAdapter().getItemCount() == 0);
    }
}
