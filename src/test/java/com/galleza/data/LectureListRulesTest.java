/*
 * Checks two sets of lecture-list rules on lectures built by lecture(). One is the My class
 * adapter's filtering over a tab's visible, hidden and favourite lectures, using preferences set
 * per user. The other is the server-list update with offline copies on disk and in the queue. It
 * drops ended courses and their files, keeps the current course with the server's limit, and then
 * gates offline play by term and hours.
 */
package com.galleza.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galleza.App;
import com.galleza.JobTestBase;
import com.galleza.data.parsers.CrsListUpdater;
import com.galleza.services.StudyTimeService;
import com.galleza.storage.VideoQueue;
import com.galleza.storage.pref.P;
import com.galleza.ui.adapters.LectureListPaidAdapter;
import com.galleza.utils.PathUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

import org.junit.Test;

/** Rules of the lecture lists: what My class shows under a filter, and when offline copies expire. */
public class LectureListRulesTest extends JobTestBase {

    private static final String USER = "alice@galleza";

    /**
     * Gives a "yy/MM/dd~yy/MM/dd" term relative to today; term(-10, 170) runs from ten days ago to
     * 170 days ahead. Multiplying by the long day keeps large offsets from overflowing int.
     */
    private static String term(int startDays, int endDays) {
        SimpleDateFormat f = new SimpleDateFormat("yy/MM/dd", Locale.ENGLISH);
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        return f.format(now + startDays * day) + "~" + f.format(now + endDays * day);
    }

    /**
     * The open code is "O" plus the code, which is the pair the hidden and favourite preferences
     * are keyed by.
     */
    private static LectureListItem lecture(String code, int tab, String subject, String prof, String term, int limitHours) {
        LectureListItem item = new LectureListItem();
        item.userId = USER;
        item.LectureType = 1;
        item.CrsCode = code;
        item.OpenCrsCode = "O" + code;
        item.ApplySeq = 1;
        item.CrsName = code;
        item.CrsTabMode = tab;
        item.Subject = subject;
        item.ProfName = prof;
        item.CrsTypeName = "기본이론";
        item.CrsTerm = term;
        item.CrsLimitTime = limitHours;
        return item;
    }

    private static List<String> codes(List<LectureListItem> items) {
        List<String> codes = new ArrayList<>();
        for (LectureListItem item : items) codes.add(item.CrsCode);
        return codes;
    }

    @Test
    public void myClassListsTheTabsVisibleLecturesUnderItsFilter() {
        // Tab 1 holds A, B and D; C is on tab 2.
        List<LectureListItem> all = List.of(
                lecture("A", 1, "경찰학", "박", "", 0),
                lecture("B", 1, "행정법", "최", "", 0),
                lecture("C", 2, "경찰학", "박", "", 0),
                lecture("D", 1, "경찰학", "이", "", 0));
        P.lectureList(USER).putHidden("D", "OD", true);
        P.lectureList(USER).putFavorite("B", "OB", true);
        LectureListPaidAdapter adapter = new LectureListPaidAdapter(all);

        // A saved subject that the tab no longer has falls back to "all".
        LectureFilter filter = adapter.validateFilter(new LectureFilter(1, "전체", "민법", "전체", "전체"));
        assertEquals("전체", filter.getSubject());
        adapter.initFilters(filter);
        // D is hidden and C is on the other tab; B shows here despite being a favourite.
        assertEquals(List.of("A", "B"), codes(adapter.getAllMainLectures()));
        assertEquals(List.of("D"), codes(adapter.getAllHiddenLectures()));
        // Subject choices: "all" first, then the tab's subjects of its visible lectures.
        assertEquals(List.of("전체", "경찰학", "행정법"), adapter.getSubjectFilters());

        filter.setSubject("경찰학");
        adapter.initFilters(filter);
        // D matches the subject but stays hidden, and B is on another subject.
        assertEquals(List.of("A"), codes(adapter.getAllMainLectures()));
        // Favourites keep to the tab but not to the subject filter.
        assertEquals(List.of("B"), codes(adapter.getFavoriteVisibleLectures()));
        // A professor choice lists only the subjects it teaches in the tab.
        filter.setSubject("전체");
        filter.setProfessor("최");
        adapter.initFilters(filter);
        // In tab 1 that professor has only B.
        assertEquals(List.of("전체", "행정법"), adapter.getSubjectFilters());
    }

    @Test
    public void offlineCopiesExpireWithTheirTermAndTheLastOnlineUpdate() throws Exception {
        App.auth().setUserID("alice");
        // Its term ended yesterday, while the current one runs another 170 days.
        LectureListItem ended = lecture("0201C03", 2, "행정법", "최", term(-400, -1), 24);
        LectureListItem current = lecture("0203B02", 1, "경찰학", "박", term(-10, 170), 24);
        for (LectureListItem item : List.of(ended, current)) {
            SectionListItem section = new SectionListItem(1, "1강", 30, "이론", 0,
                    "http://m.site.cop.vod.example/galleza/" + item.CrsCode + "/s01_sd.mp4", null, "");
            section.userId = USER;
            section.CrsCode = item.CrsCode;
            // Downloaded: queued, then marked done (status 7) as the download queue does.
            App.videoQueue().offer(false, item, section);
            ZoneDownloadReqData done = VideoQueue.createItem(item, section);
            done.downloadStatus = 7;
            assertTrue(App.videoQueue().save(done));
            // An empty file stands for the downloaded video, so the update's removal of course
            // folders can be observed.
            File video = new File(PathUtils.getLecturesPath(item.CrsCode, 1), "video.mp4");
            video.getParentFile().mkdirs();
            assertTrue(video.createNewFile());
        }

        // The server's list still has the ended lecture and the current one (with more offline hours).
        LectureListItem listed = lecture("0203B02", 1, "경찰학", "박", term(-10, 170), 48);
        // Both lectures are on the server's list, yet only the one whose term has not ended is
        // kept.
        List<LectureListItem> kept = CrsListUpdater.hardUpdateLocalLectures(1,
                List.of(lecture("0201C03", 2, "행정법", "최", term(-400, -1), 24), listed), false);
        assertEquals(List.of("0203B02"), codes(kept));
        // The stored lecture takes the server's hours, 48, over the local 24.
        assertEquals(48, App.db().lectureList().selectByCourse(USER, "0203B02").CrsLimitTime);
        assertTrue(new File(PathUtils.getLecturesPath("0203B02", 1)).exists());
        // The ended course's whole folder goes, not just its lecture folder.
        assertFalse(new File(PathUtils.getCoursePath("0201C03")).exists());
        assertTrue(App.db().sectionList().getSectionList(USER, "mltests", ended, true).isEmpty());

        // Offline play: within CrsLimitTime hours of that update and up to the term's last day.
        assertTrue(StudyTimeService.limitTimeCheck(listed));
        // A term ending today still allows play, so the last day is included.
        assertTrue(StudyTimeService.limitTimeCheck(lecture("X", 1, "", "", term(-10, 0), 1)));
        // An ended term refuses play even with hours left.
        assertFalse(StudyTimeService.limitTimeCheck(lecture("X", 1, "", "", term(-10, -1), 48)));
        // Zero hours refuses play even within the term.
        assertFalse(StudyTimeService.limitTimeCheck(lecture("X", 1, "", "", term(-10, 170), 0)));
        // 49 hours since the last update exceeds the listed lecture's 48.
        P.offline().putLastRateUpdateTime(System.currentTimeMillis() - 49L * 3600 * 1000);
        assertFalse(StudyTimeService.limitTimeCheck(listed));
    }
}
