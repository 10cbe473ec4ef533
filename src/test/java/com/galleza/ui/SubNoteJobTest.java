/*
 * Takes one sub-note on the second section of the first course through creation, reading,
 * modification and deletion, and checks the section row's status text after each change. The
 * course list opens from the drawer's sub-note entry, and the section screen is stored once in
 * sections and reused. Every return to the section screen goes through backToSections, which
 * pauses and resumes it so that it reloads, then waits for its rows. Each note screen opens from
 * the intent the section screen last started and carries its starting mode in the "m" extra.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.R;
import com.galleza.data.DrawerItem;
import com.galleza.ui.dialogs.MyAlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SubNoteJobTest extends LoggedInJobTest {

    /**
     * Set once the first course is tapped, and reused for every later return and status read.
     */
    private ActivityController<SubNoteSecActivity> sections;

    private RecyclerView sectionRows() {
        return sections.get().findViewById(android.R.id.list);
    }

    /** The section screen is shown again (it reloads on resume) and its list is loaded. */
    private void backToSections() throws Exception {
        // Pausing and resuming the screen triggers its reload, which stands in for coming back
        // from the note screen.
        sections.pause().resume();
        SwipeRefreshLayout refresh = sections.get().findViewById(R.id.swipe_refresh_layout);
        // The wait covers both the three rows and the end of refreshing, so the rows read
        // afterwards come from the finished reload and not from the previous load.
        waitFor("sections", () -> sectionRows().getAdapter().getItemCount() == 3 && !refresh.isRefreshing());
    }

    /** Taps the second section and returns its sub-note screen, its note loaded if it has one. */
    private ActivityController<SubNoteActivity> openSecondSection() throws Exception {
        clickRow(sectionRows(), 1);
        ActivityController<SubNoteActivity> note = open(SubNoteActivity.class, shadowOf(sections.get()).getNextStartedActivity());
        // The wait lasts until the screen reaches the mode it was started with. In create mode
        // there is nothing to load, so only the mode is awaited; otherwise the note's text must
        // have arrived as well.
        waitFor("note", () -> note.get().displayMode == note.get().getIntent().getIntExtra("m", -1)
                && (note.get().displayMode == SubNoteActivity.MODE_CREATE || note.get().subNoteContent.length() > 0));
        return note;
    }

    private static void saveAndClose(ActivityController<SubNoteActivity> note) throws Exception {
        note.get().findViewById(R.id.navigation_right).performClick();
        waitFor("save", () -> note.get().isFinishing());
        // The section screen is expected to reload only after a successful save, which this result
        // code reports.
        assertEquals(Activity.RESULT_OK, shadowOf(note.get()).getResultCode());
        note.pause();
    }

    private String secondSectionStatus() {
        sectionRows().measure(0, 0);
        // Measuring and laying out the list at 1080 by 1920 makes it bind its rows, because
        // findViewHolderForAdapterPosition returns null for rows that were never laid out.
        sectionRows().layout(0, 0, 1080, 1920);
        // Position 1 is the second section, the same row that openSecondSection taps.
        TextView description = sectionRows().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.section_description);
        return description.getText().toString();
    }

    @Test
    public void subNoteIsWrittenReadModifiedAndDeleted() throws Exception {
        logIn("alice", "alice1234");
        // The drawer's sub-note entry opens the courses in which alice has notes.
        ActivityController<SubNoteCrsActivity> courses = open(SubNoteCrsActivity.class, openFromDrawer(DrawerItem.LECTURE_SUB_NOTE));
        RecyclerView courseRows = courses.get().findViewById(android.R.id.list);
        SwipeRefreshLayout courseRefresh = courses.get().findViewById(R.id.swipe_refresh_layout);
        // the courses alice has notes in
        waitFor("courses", () -> courseRows.getAdapter().getItemCount() == 2 && !courseRefresh.isRefreshing());
        clickRow(courseRows, 0);
        sections = open(SubNoteSecActivity.class, shadowOf(courses.get()).getNextStartedActivity());
        assertEquals("부동산학개론 기본강의", ((TextView) sections.get().findViewById(R.id.lecture_title)).getText().toString());
        // Called right after opening as well, so the first status is read from a loaded list.
        backToSections();
        // 미작성 is the status of a section without a note.
        assertTrue(secondSectionStatus(), secondSectionStatus().contains("미작성"));

        ActivityController<SubNoteActivity> note = openSecondSection();
        // No note exists yet, so the screen opens in create mode.
        assertEquals(SubNoteActivity.MODE_CREATE, note.get().displayMode);
        note.get().subNoteContent.setText("부동산의 분류\n토지와 건물");
        saveAndClose(note);
        backToSections();
        // After the save, the row shows 작성완료 instead.
        assertTrue(secondSectionStatus(), secondSectionStatus().contains("작성완료"));

        note = openSecondSection();
        assertEquals("부동산의 분류\n토지와 건물", note.get().subNoteContent.getText().toString());
        note.get().findViewById(R.id.sub_note_modify).performClick();
        // The lambda below needs an effectively final variable, and note is reassigned later.
        ActivityController<SubNoteActivity> editing = note;
        waitFor("edit mode", () -> editing.get().displayMode == SubNoteActivity.MODE_MODIFY);
        note.get().subNoteContent.setText("부동산의 분류: 토지, 건물");
        saveAndClose(note);
        backToSections();

        note = openSecondSection();
        assertEquals("부동산의 분류: 토지, 건물", note.get().subNoteContent.getText().toString());
        // Delete opens a confirmation dialog, and button1 confirms it.
        note.get().findViewById(R.id.sub_note_delete).performClick();
        ((MyAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button1).performClick();
        ActivityController<SubNoteActivity> deleting = note;
        waitFor("delete", () -> deleting.get().isFinishing());
        backToSections();
        // Deleting the note returns the row to the 미작성 status.
        assertTrue(secondSectionStatus(), secondSectionStatus().contains("미작성"));
    }
}
