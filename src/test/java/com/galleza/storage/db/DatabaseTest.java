/*
 * Each test writes rows through a table's own methods and reads them back, checking both the
 * stored values and the returned flags. The lecture and section tables are scoped by user id, and
 * several lookups take two user ids at once. The section and document tables also carry a download
 * queue ordered by queue id and status. The last test checks that missing required values and bad
 * keys make the methods return false and store nothing.
 */
package com.galleza.storage.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galleza.App;
import com.galleza.JobTestBase;
import com.galleza.data.DocReqData;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.StudyTime;

import java.util.List;

import org.junit.Test;

/**
 * The app's tables (created by DbHelper through the query builder), written and read back
 * through their own methods, as the download queues, the offline list and the study-time
 * upload use them.
 */
public class DatabaseTest extends JobTestBase {

    /**
     * Builds a lecture with a fixed term, limit 72 and professor fields, varying only the user,
     * the course codes and the name; a null name is used later to break a NOT NULL column.
     */
    private static LectureListItem lecture(String userId, String crsCode, String openCrsCode, String name) {
        LectureListItem item = new LectureListItem(name, "24/03/01~25/02/28", 10, 1, openCrsCode, crsCode,
                "http://127.0.0.1/info.html", 72);
        item.userId = userId;
        item.Subject = "Law";
        item.ProfName = "Kim";
        item.setProfId("prof101");
        return item;
    }

    /**
     * Builds section secNo with the same SD and HD URLs, lecture type 1 and a preroll whose time
     * is the string "5".
     */
    private static SectionListItem section(String userId, String crsCode, int secNo) {
        SectionListItem item = new SectionListItem(secNo, "Part " + secNo, 30, "theory", 0,
                "http://m.site.land.vod.example/a_sd.mp4", "http://m.site.land.vod.example/a_hd.mp4", "");
        item.userId = userId;
        item.CrsCode = crsCode;
        item.LectureType = 1;
        item.setPrerollUrl("http://127.0.0.1/logo.jpg");
        item.setPrerollTime("5");
        return item;
    }

    @Test
    public void lectureListRowsAreWrittenAndReadBack() {
        LectureList table = App.db().lectureList();
        LectureListItem paid = lecture("alice@galleza", "0101A01", "O24A0101", "Land basics");
        assertTrue(table.insert(paid, true));
        assertTrue(table.insert(lecture("mltests", "0601E05", "O24E0601", "Free taste"), true));
        assertTrue(table.insert(lecture("bob@galleza", "0203B02", "O24B0203", "Police"), true));
        // A successful insert writes the generated row id back into the item.
        assertTrue(paid.id > 0);
        assertTrue(table.exists(paid, true));

        // Bob's row is left out, so the two ids select only alice's and mltests' rows.
        assertEquals(2, table.select("alice@galleza", "mltests").size());
        LectureListItem read = table.selectByCourse("alice@galleza", "0101A01");
        assertEquals(paid.id, read.id);
        assertEquals("O24A0101", read.OpenCrsCode);
        assertEquals("24/03/01~25/02/28", read.CrsTerm);
        assertEquals(72, read.CrsLimitTime);
        assertEquals("prof101", read.getProfId());
        assertEquals(paid.getProfImageUrl(), read.getProfImageUrl());

        // the refresh from the server matches on user and course; a quote in a value stays data
        paid.CrsName = "Land's basics";
        paid.CrsProgress = 40;
        table.updateLectureListItem(paid);
        read = table.selectByCourse("alice@galleza", "0101A01");
        assertEquals("Land's basics", read.CrsName);
        assertEquals(40, read.CrsProgress);
        // ProfName was not changed, so it survives the update.
        assertEquals("Kim", read.ProfName);

        // "delete all contents" in the settings
        table.deleteAll();
        assertTrue(table.select("alice@galleza", "mltests").isEmpty());
    }

    @Test
    public void sectionListRowsFormTheDownloadQueue() {
        SectionList table = App.db().sectionList();
        LectureListItem lecture = lecture("alice@galleza", "0101A01", "O24A0101", "Land basics");
        for (int secNo = 1; secNo <= 3; secNo++) assertTrue(table.insert(section("alice@galleza", "0101A01", secNo), true));

        // a new download goes to the tail, a resumed one to the head; the tail is served first
        int tail = table.selectDownloadIdTail(100);
        assertEquals(101, tail);
        assertTrue(table.updateDownload("alice@galleza", "0101A01", 2, 5, tail, 1));
        int head = table.selectDownloadIdHead(100);
        assertEquals(100, head);
        assertTrue(table.updateDownload("alice@galleza", "0101A01", 3, 6, head, 1));
        // Two sections with status 1 are queued; section 2 at 101 is returned first, with its file
        // id and preroll time read back.
        assertEquals(2, table.queueSize());
        SectionListItem next = table.selectDownload();
        assertEquals(2, next.SecNo);
        assertEquals(5, next.fileId);
        assertEquals("5", next.getPrerollTime());

        // a finished download (status 7) leaves the queue and is listed as downloaded
        assertTrue(table.updateDownload("alice@galleza", "0101A01", 2, 5, tail, 7));
        assertEquals(1, table.queueSize());
        assertEquals(3, table.selectDownload().SecNo);
        // With the final true, only downloaded sections are listed, each joined to the given
        // lecture and equal to it.
        List<SectionListItem> done = table.getSectionList("alice@galleza", "mltests", lecture, true);
        assertEquals(1, done.size());
        assertEquals("http://m.site.land.vod.example/a_hd.mp4", done.get(0).SecUrlHD);
        assertEquals(lecture, done.get(0).lectureListItem);

        SectionListItem first = table.selectByCourseSection("alice@galleza", "0101A01", 1);
        first.SecName = "Orientation";
        assertTrue(table.update(first, true));
        assertEquals("Orientation", table.select(first.id).SecName);

        // removing the last section of a course removes its lecture row too
        App.db().lectureList().insert(lecture("mltests", "0601E05", "O24E0601", "Free taste"), true);
        table.insert(section("mltests", "0601E05", 1), true);
        // mltests' only section is deleted, which also drops mltests' lecture row; alice's three
        // sections remain.
        table.deleteSectionListItem("alice@galleza", "mltests", "0601E05", 1);
        assertFalse(table.exists("mltests", "0601E05", true));
        assertNull(App.db().lectureList().selectByCourse("mltests", "0601E05"));
        assertEquals(3, table.select().size());
    }

    @Test
    public void studyRateKeepsARecordUntilItIsUploaded() {
        StudyRate table = App.db().studyRate();
        StudyTime record = new StudyTime();
        record.userId = "alice@galleza";
        record.openCrsCode = "O24A0101";
        record.crsCode = "0101A01";
        record.secNo = 2;
        record.applySeq = 1;
        // Float times and millisecond timestamps 62 seconds apart are stored; rateTime is compared
        // with zero tolerance, so it must come back exactly.
        record.baseTime = 61.5f;
        record.rateTime = 73.8f;
        record.playCurTime = 700;
        record.progressTime = 62;
        record.startTime = 1_700_000_000_000L;
        record.endTime = 1_700_000_062_000L;
        assertTrue(table.insert(record));

        StudyTime read = table.select();
        assertEquals(record.id, read.id);
        assertEquals("0101A01", read.crsCode);
        assertEquals(2, read.secNo);
        assertEquals(73.8f, read.rateTime, 0f);
        assertEquals(700, read.playCurTime);
        assertEquals(1_700_000_062_000L, read.endTime);

        // Once the record is deleted, select returns null, which is how an empty upload queue
        // looks.
        assertTrue(table.delete(read));
        assertNull(table.select());
    }

    @Test
    public void documentsListRowsFormTheDocumentQueue() {
        DocumentsList table = App.db().documentsList();
        DocReqData doc = new DocReqData("http://127.0.0.1/files/0101A01/plan.pdf", "plan.pdf", "0101A01",
                "Land basics", 1, "Orientation");
        // The empty document queue also gives base 100 a tail of 101, which is checked again after
        // the update.
        doc.downloadQueueId = table.selectDownloadIdTail(100);
        assertTrue(table.insert(doc));
        assertEquals(doc.id, table.getId(doc));
        assertEquals(1, table.queueSize());

        // Setting a download manager id and status 1 lets the row be found by that id and served
        // as the next document download.
        doc.downloadId = 77;
        doc.downloadStatus = 1;
        assertTrue(table.update(doc));
        DocReqData read = table.selectByDownloadId(77);
        assertEquals(doc.id, read.id);
        assertEquals("plan.pdf", read.docTitle);
        assertEquals(101, read.downloadQueueId);
        assertEquals(1, read.downloadStatus);
        assertEquals(doc.id, table.selectDownload().id);
        assertEquals(1, table.selectByCrsCode("0101A01").size());

        assertTrue(table.delete(read));
        assertTrue(table.selectByCrsCode("0101A01").isEmpty());
    }

    @Test
    public void badValuesAreRefused() {
        // NOT NULL columns
        LectureListItem noName = lecture("alice@galleza", "0101A01", "O24A0101", null);
        assertFalse(App.db().lectureList().insert(noName, true));
        // A refused insert leaves id at 0, so the same item serves as a row never stored in the
        // update check below.
        assertEquals(0, noName.id);
        StudyTime noUser = new StudyTime();
        noUser.openCrsCode = "O24A0101";
        noUser.crsCode = "0101A01";
        assertFalse(App.db().studyRate().insert(noUser));
        DocReqData noTitle = new DocReqData("http://127.0.0.1/files/a.pdf", null, "0101A01", "Land basics", 1, "Part 1");
        assertFalse(App.db().documentsList().insert(noTitle));

        // preconditions: a row never stored, a section without number or course
        assertFalse(App.db().lectureList().update(noName, true));
        assertFalse(App.db().documentsList().update(noTitle));
        assertTrue(App.db().sectionList().insert(section("alice@galleza", "0101A01", 1), true));
        // Section number 0 and an empty course code are refused, and a queue size of 0 shows that
        // neither call queued the stored section.
        assertFalse(App.db().sectionList().updateDownload("alice@galleza", "0101A01", 0, 5, 101, 1));
        assertFalse(App.db().sectionList().updateDownload("alice@galleza", "", 1, 5, 101, 1));
        assertEquals(0, App.db().sectionList().queueSize());
    }
}
