/*
 * Runs each XML parser over replies fetched from the URLs UrlHelper builds, and checks both the
 * objects it fills and what it writes as a side effect to per-user preferences or the database.
 * Most tests set the user id, send any requests that change what the server will answer, then hand
 * the reply through get, which strips a byte-order mark, to the parser. The events test saves its
 * reply to a cache file with save so that two different parsers can read the same bytes. Remote
 * commands are parsed from inline strings, with no request at all.
 */
package com.galleza.data.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galleza.App;
import com.galleza.JobTestBase;
import com.galleza.data.BoardListItem;
import com.galleza.data.Event;
import com.galleza.data.LectureListItem;
import com.galleza.data.LectureListMeta;
import com.galleza.data.RemoteCommand;
import com.galleza.data.SectionListItem;
import com.galleza.data.SectionListItems;
import com.galleza.data.SubNoteCrsListItem;
import com.galleza.data.SubNoteListItem;
import com.galleza.net.UrlHelper;
import com.galleza.net.downloaders.BoardListDownloader;
import com.galleza.storage.pref.P;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.DateUtils;
import com.galleza.utils.InStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

/**
 * The XML parsers on the replies of the stand-in server (stubs/server), fetched at the URLs
 * UrlHelper builds, and on push commands shaped as FCMMessagingService receives them.
 */
public class ParsersTest extends JobTestBase {

    /**
     * User id the parsers are given and that keys the per-user preferences; parsed items are
     * expected to carry it in their userId field.
     */
    private static final String ALICE = "alice@galleza";

    /**
     * Opens the URL and wraps the stream with InStream.fixBOM into the Reader the parsers take;
     * callers that only need the request's effect on the server close it at once.
     */
    private static Reader get(String url) throws IOException {
        return InStream.fixBOM(InStream.streamFromUrl(url));
    }

    /**
     * Copies the reply into the cache directory, replacing an earlier copy of the same name, so
     * the same bytes can be parsed more than once; try-with-resources closes the stream even when
     * the copy fails.
     */
    private File save(String url, String name) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = InStream.streamFromUrl(url)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * A lecture with the open-course code, course code and limit of 72 that the paid list gives
     * its first course, so the section list URL and the stored download row line up with it.
     */
    private static LectureListItem landBasics() {
        LectureListItem lecture = new LectureListItem("Land basics", "", 0, 1, "O24A0101", "0101A01", "", 72);
        lecture.userId = ALICE;
        lecture.LectureType = 1;
        return lecture;
    }

    @Test
    public void crsListGivesCoursesAndTheirFavoriteAndHiddenMarks() throws Exception {
        App.auth().setUserID("alice");
        get(UrlHelper.getLectureFavoriteUrl("O24A0101", "0101A01", 1, true)).close();
        get(UrlHelper.getLectureHiddenUrl("O24B0203", "0203B02", 1, true)).close();
        // A fixed local play time stored for the first course before parsing; the parser is
        // expected to show it in place of the server's last study time.
        long playedHere = 1_700_000_000_000L;
        P.lectureList(ALICE).setVideoPlayedDate("0101A01", "O24A0101", playedHere);

        ArrayList<LectureListItem> items = new ArrayList<>();
        LectureListMeta meta = new LectureListMeta();
        // The true flag makes this parse store the favourite and hidden marks it reads; meta
        // collects values that belong to the whole list rather than to one course.
        assertTrue(new CrsListXmlParser(new NetworkTask(), ALICE, 1, items, meta)
                .parse(get(UrlHelper.getMyCrsPaidUrl()), true));

        // A course marked hidden is still returned, so all three courses come back in reply order,
        // the ended one last.
        assertEquals(3, items.size());
        assertEquals(1, meta.getProfessorSelectionStatus());
        LectureListItem land = items.get(0), police = items.get(1), ended = items.get(2);
        assertEquals("0101A01", land.CrsCode);
        assertEquals("O24A0101", land.OpenCrsCode);
        assertEquals(1, land.ApplySeq);
        assertEquals(72, land.CrsLimitTime);
        assertEquals(1, land.CrsTabMode);
        assertEquals(ALICE, land.userId);
        assertEquals(1, land.LectureType);
        assertEquals("prof101", land.getProfId());
        // The term is checked only by its shape, two dates of two-digit parts joined by a tilde,
        // because the dates themselves come from the server.
        assertTrue(land.CrsTerm.matches("\\d\\d/\\d\\d/\\d\\d~\\d\\d/\\d\\d/\\d\\d"));
        // the play date kept on the device wins over the server's
        assertEquals(DateUtils.getAppDateFormat().format(new Date(playedHere)), land.LastStudyTime);
        // The ended course, which has no play date stored on the device, reports a dash rather
        // than an empty string.
        assertEquals("-", ended.getLastStudyTime());
        assertEquals(2, ended.CrsTabMode);
        // "0203" is the police group although "02" alone is the civil-service one
        assertEquals("경찰", police.CrsGroup);
        assertEquals("공무원", ended.CrsGroup);

        // The first parse stored the server's marks: the favourite lands only on the first course
        // and the hidden mark only on the second.
        assertTrue(P.lectureList(ALICE).getFavorite("0101A01", "O24A0101"));
        assertFalse(P.lectureList(ALICE).getHidden("0101A01", "O24A0101"));
        assertTrue(P.lectureList(ALICE).getHidden("0203B02", "O24B0203"));
        assertFalse(P.lectureList(ALICE).getFavorite("0203B02", "O24B0203"));

        // the marks change only when the status is asked to be updated
        get(UrlHelper.getLectureHiddenUrl("O24B0203", "0203B02", 1, false)).close();
        items.clear();
        // With false and a null meta, the parse leaves the stored hidden mark as it was, although
        // the server has just cleared it.
        new CrsListXmlParser(new NetworkTask(), ALICE, 1, items, null).parse(get(UrlHelper.getMyCrsPaidUrl()), false);
        assertTrue(P.lectureList(ALICE).getHidden("0203B02", "O24B0203"));
        items.clear();
        // With true, the cleared hidden mark is written back, while the favourite, which the
        // server did not change, stays set.
        new CrsListXmlParser(new NetworkTask(), ALICE, 1, items, null).parse(get(UrlHelper.getMyCrsPaidUrl()), true);
        assertFalse(P.lectureList(ALICE).getHidden("0203B02", "O24B0203"));
        assertTrue(P.lectureList(ALICE).getFavorite("0101A01", "O24A0101"));
    }

    @Test
    public void sectionListGivesSectionsMergedWithStoredDownloads() throws Exception {
        App.auth().setUserID("alice");
        LectureListItem lecture = landBasics();
        // A download row stored before parsing, for the same user and course, with status 7 and
        // file id 3; the parser should attach these to the matching section it reads.
        SectionListItem stored = new SectionListItem(2, "stored", 42, "", 0, null, null, "");
        stored.userId = ALICE;
        stored.CrsCode = "0101A01";
        stored.fileId = 3;
        stored.downloadStatus = 7;
        assertTrue(App.db().sectionList().insert(stored, true));

        SectionListItems items = new SectionListItems();
        assertTrue(new SectionListXmlParser(new NetworkTask(), lecture, items)
                .parse(get(UrlHelper.getSectionListUrl(lecture)), true));

        assertEquals(3, items.size());
        // The notice text is list-level and is kept on the SectionListItems container, not on any
        // section.
        assertEquals("교재는 3강부터 사용합니다.", items.getNoticeName());
        SectionListItem first = items.get(0), second = items.get(1), third = items.get(2);
        assertEquals(1, first.SecNo);
        assertEquals(30, first.SecTime);
        // SecLecPlan is a per-section flag: the first section has one, the second does not.
        assertTrue(first.SecLecPlan);
        assertFalse(second.SecLecPlan);
        assertTrue(first.SecUrlHD.endsWith("/galleza/0101A01/s01_hd.mp4"));
        assertEquals(30, first.SecStudyDuration);
        assertEquals(1, first.LectureType);
        // lastPlayedTime is in seconds; the position is kept in milliseconds
        assertEquals(1_795_000L, first.SecPosition);
        // The parse also writes the position to the user's per-course preferences, keyed by
        // section number.
        assertEquals(1_795_000L, P.sectionList(ALICE, "0101A01").getVideoPosition(1));
        // the stored download row is merged in
        assertEquals(stored.id, second.id);
        assertEquals(7, second.downloadStatus);
        assertEquals(3, second.fileId);
        // A section with no stored row keeps id 0.
        assertEquals(0, third.id);
        assertEquals(2, second.Files.size());
        assertEquals("ch02.pdf", second.Files.get(0).name);
        // File URLs are made absolute on the content server's base URL.
        assertEquals(server().contentBaseUrl() + "/files/0101A01/ch02.pdf", second.Files.get(0).url);
        assertTrue(third.Files.isEmpty());
    }

    @Test
    public void boardListCountsPinnedPostsOnceAndQnaTotals() throws Exception {
        ArrayList<BoardListItem> notices = new ArrayList<>();
        BoardListXmlParser parser = new BoardListXmlParser(notices);
        File file = new File(context.getCacheDir(), "notices.xml");
        // The downloader fetches the page into the given file and feeds it to the parser, which
        // appends to the list it was built with; reusing the same parser for page 2 lets it
        // recognise posts it has already added.
        assertTrue(new BoardListDownloader(parser, 1, UrlHelper.getNoticeListUrl(1), file).call());

        assertEquals(4, notices.size());
        // The pinned post shows a dash instead of a running number, and the display number is kept
        // apart from the post id.
        assertEquals("-", notices.get(0).DispNum);
        assertEquals("3", notices.get(1).DispNum);
        assertEquals("104", notices.get(1).Id);
        assertEquals("", notices.get(1).Attach1);
        // A total of 4 with all 4 rows already in the list leaves 0 remaining.
        assertEquals(4, parser.getTotalCount());
        assertEquals(0, parser.getRemaining());
        // the pinned post comes again on the next page; it is not added twice
        assertTrue(new BoardListDownloader(parser, 1, UrlHelper.getNoticeListUrl(2), file).call());
        assertEquals(4, notices.size());

        App.auth().setUserID("alice");
        ArrayList<BoardListItem> questions = new ArrayList<>();
        BoardListXmlParser qna = new BoardListXmlParser(questions);
        assertTrue(new BoardListDownloader(qna, 1, UrlHelper.getQnaListUrl(1), file).call());
        assertEquals(3, questions.size());
        // The parser counts questions and answers separately: of the three rows, two are questions
        // and one is an answer, the third row at depth 2.
        assertEquals(2, qna.getQuestionsCount());
        assertEquals(1, qna.getAnswersCount());
        assertEquals(2, questions.get(2).Depth);
        assertEquals("301", questions.get(2).VId);
    }

    @Test
    public void eventsAreGroupedAndBadgesShownUntilSeen() throws Exception {
        // Saved to a file because the events reply also carries the badges, and the badge parser
        // takes a File.
        File events = save(UrlHelper.getEventsUrl(), "events.xml");
        ArrayList<Event> items = new ArrayList<>();
        EventsXmlParser parser = new EventsXmlParser(new NetworkTask(), items);
        assertTrue(parser.parse(InStream.readerFromFile(events)));

        assertEquals(3, items.size());
        // Events are also grouped by category in reply order: three events fall into two groups,
        // the first holding two.
        assertEquals(2, parser.groups.size());
        assertEquals("부동산", parser.groups.get(0).first);
        assertEquals(2, parser.groups.get(0).second.size());
        Event first = parser.groups.get(0).second.get(0);
        assertEquals(server().contentBaseUrl() + "/files/events/spring-land.png", first.bannerUrl);
        assertEquals(server().contentBaseUrl() + "/files/events/spring-land.html", first.pageUrl);
        // getUpdatedOn is midnight of the reply's update date in the device's time zone, in epoch
        // milliseconds.
        assertEquals(LocalDate.of(2025, 3, 10).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                parser.getUpdatedOn());

        // badges: shown while flag 1 and count > 0; once seen, hidden until the count changes
        BadgesXmlParser badges = new BadgesXmlParser(new NetworkTask());
        // The badge parser stores each badge type's visibility in the notification preferences.
        assertTrue(badges.parse(events));
        assertTrue(P.notifications().showBadge("notice"));
        P.notifications().hideBadge("notice");
        // Parsing the same count again after hideBadge keeps the badge hidden.
        assertTrue(badges.parse(events));
        assertFalse(P.notifications().showBadge("notice"));
        // A minimal reply in which the notice count changes to 9, which shows the badge again, and
        // a news badge with flag 0, which stays hidden despite its count of 2.
        File changed = new File(context.getCacheDir(), "badges.xml");
        Files.write(changed.toPath(), "<x><badges><badge t=\"notice\" f=\"1\" c=\"9\"/><badge t=\"news\" f=\"0\" c=\"2\"/></badges></x>"
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(badges.parse(changed));
        assertTrue(P.notifications().showBadge("notice"));
        assertFalse(P.notifications().showBadge("news"));
    }

    @Test
    public void subNoteListGivesCoursesSectionsAndNotes() throws Exception {
        App.auth().setUserID("alice");
        ArrayList<SubNoteCrsListItem> items = new ArrayList<>();
        // Parsed courses hold their sections in SecList, and each section holds its notes in
        // NoteList.
        assertTrue(new SubNoteCrsListXmlParser(new NetworkTask(), items).parse(get(UrlHelper.getSubNoteListUrl(null, null))));

        assertEquals(2, items.size());
        SubNoteCrsListItem land = items.get(0);
        assertEquals("0101A01", land.CrsCode);
        assertEquals("O24A0101", land.OpenCrsCode);
        assertEquals(1, land.ApplySeq);
        assertEquals(1, land.LectureType);
        assertEquals(1, land.SecCnt);
        // The course write time is a dotted date, while the note time is a dashed date with hours
        // and minutes.
        assertEquals("2025.03.04", land.WriteTime);
        assertEquals("prof101", land.getProfId());
        assertEquals(1, land.SecList.get(0).SecNo);
        SubNoteListItem note = land.SecList.get(0).NoteList.get(0);
        assertEquals("2025-03-04 21:10", note.SecTime);
        // The note content is compared after trimming, and its two lines are kept with a newline
        // between them.
        assertEquals("감정평가 3방식 정리\n원가법, 거래사례비교법, 수익환원법", note.getContent().toString().trim());
    }

    @Test
    public void remoteCommandsKeepTheWellFormedOnes() {
        // A push payload given as a string: the cmd whose time is not a number is dropped and the
        // well-formed one is kept.
        ArrayList<RemoteCommand> commands = RemoteCommandXmlParser.parse(context,
                "<m><rc><cmd time=\"1700000000\" type=\"topic\" name=\"subscribe\" data=\"news\"/>"
                        + "<cmd time=\"soon\" type=\"topic\" name=\"unsubscribe\" data=\"old\"/></rc></m>");

        assertEquals(1, commands.size());
        // time keeps the raw number as given and is not scaled to milliseconds.
        assertEquals(1_700_000_000L, commands.get(0).time);
        assertEquals("topic", commands.get(0).type);
        assertEquals("subscribe", commands.get(0).name);
        assertEquals("news", commands.get(0).data);
        // Both cases give null rather than an empty list: one has no outer element and a cmd
        // without time, the other is cut off.
        assertNull(RemoteCommandXmlParser.parse(context, "<rc><cmd type=\"topic\"/></rc>"));
        assertNull(RemoteCommandXmlParser.parse(context, "<m><rc>"));
    }
}
