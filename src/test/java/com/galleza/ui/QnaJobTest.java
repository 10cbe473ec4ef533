/*
 * Takes a logged-in user through writing, reading, editing and deleting a Q&A question, and checks
 * that saving a question someone else has deleted in the meantime is refused. openList must run
 * first, because it sets the list and rows fields and records the starting row count that later
 * checks compare against. Post screens are opened from the intent the list last started. Their
 * results reach the list only through finishAndReturn's receiveResult call, because each post
 * screen is driven by its own controller.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.data.DrawerItem;
import com.galleza.ui.adapters.QnaListAdapter;
import com.galleza.ui.dialogs.MyAlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class QnaJobTest extends LoggedInJobTest {

    /**
     * Set by openList. Every helper reads this activity's views or started intents, so no helper
     * works before openList.
     */
    private QnaListActivity list;
    private RecyclerView rows;

    /**
     * Cast on every call, so an adapter of another type fails here with ClassCastException.
     */
    private QnaListAdapter adapter() {
        return (QnaListAdapter) rows.getAdapter();
    }

    /**
     * The row count when the list first loaded. For example, if the list opened with 5 rows, a
     * written question must make it 6 and the delete must bring it back to 5.
     */
    private int count;

    private void openList() throws Exception {
        logIn("alice", "alice1234");
        list = open(QnaListActivity.class, openFromDrawer(DrawerItem.QNA)).get();
        rows = list.findViewById(android.R.id.list);
        // Waiting for at least one row means count is taken after the first load, not from the
        // empty adapter.
        waitForList("questions", list, () -> adapter().getItemCount() > 0);
        count = adapter().getItemCount();
    }

    /** Writes a question through the list's new button; the list then shows it first. */
    private void writeQuestion(String title, String text) throws Exception {
        list.findViewById(R.id.new_button).performClick();
        // The list's new button starts an editor, and the intent it started is what opens the post
        // screen here.
        ActivityController<QnaActivity> post = open(QnaActivity.class, shadowOf(list).getNextStartedActivity());
        ((EditText) post.get().findViewById(R.id.QnaTitleText)).setText(title);
        ((EditText) post.get().findViewById(R.id.QnaContent)).setText(text);
        saveAndReturn(post);
        // Exactly one more row is expected, so a save that the second tap sent again would show up
        // as a count mismatch.
        waitForList("the new question", list, () -> adapter().getItemCount() == count + 1);
        // The newest question is expected in row 0.
        assertEquals(title, adapter().getItem(0).Title);
    }

    /** Opens the post the list shows in row {@code position} and waits for its text. */
    private ActivityController<QnaActivity> openPost(int position) throws Exception {
        clickRow(rows, position);
        ActivityController<QnaActivity> post = open(QnaActivity.class, shadowOf(list).getNextStartedActivity());
        EditText content = post.get().findViewById(R.id.QnaContent);
        // Non-empty content is the sign that the post has loaded from the server.
        waitFor("post", () -> content.getText().length() > 0);
        return post;
    }

    /** Saves, and hands the post screen's result back to the list as the system does. */
    private void saveAndReturn(ActivityController<QnaActivity> post) throws Exception {
        post.get().findViewById(R.id.navigation_right).performClick();
        // a second tap before the answer sends nothing more
        post.get().findViewById(R.id.navigation_right).performClick();
        // Both taps happen before the wait, so only the row-count check in the caller tells
        // whether one or two saves went out.
        finishAndReturn(post);
    }

    private void finishAndReturn(ActivityController<QnaActivity> post) throws Exception {
        waitFor("save", () -> post.get().isFinishing());
        post.pause();
        // Only RESULT_OK is accepted, because the list is then handed that same code.
        assertEquals(Activity.RESULT_OK, shadowOf(post.get()).getResultCode());
        // The returned data intent is empty, and the list is expected to reload on this result,
        // which the following waitForList calls observe.
        shadowOf(list).receiveResult(new Intent(list, QnaActivity.class), Activity.RESULT_OK, new Intent());
    }

    @Test
    public void questionIsWrittenReadEditedAndDeleted() throws Exception {
        openList();
        writeQuestion("환불 문의", "환불 절차를 알려 주세요.");

        // Row 0 is the question that writeQuestion just added.
        ActivityController<QnaActivity> read = openPost(0);
        assertEquals("환불 절차를 알려 주세요.", ((EditText) read.get().findViewById(R.id.QnaContent)).getText().toString().trim());
        // the writer may modify and delete
        assertEquals(View.VISIBLE, read.get().findViewById(R.id.qna_mode_layout).getVisibility());
        read.get().findViewById(R.id.qna_modify).performClick();
        // The mode switch is awaited instead of asserted at once, so it may complete after the
        // click returns.
        waitFor("edit mode", () -> read.get().displayMode == QnaActivity.MODE_MODIFY);
        ((EditText) read.get().findViewById(R.id.QnaTitleText)).setText("환불 문의 (수정)");
        saveAndReturn(read);
        // Editing must not add a row: the count stays at count + 1 while the title changes.
        waitForList("the edited question", list, () -> adapter().getItemCount() == count + 1
                && adapter().getItem(0).Title.equals("환불 문의 (수정)"));

        ActivityController<QnaActivity> last = openPost(0);
        // Delete asks for confirmation first, and button1 of the latest dialog confirms it.
        last.get().findViewById(R.id.qna_delete).performClick();
        ((MyAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button1).performClick();
        finishAndReturn(last);
        // Back to the count from before writeQuestion, so the deleted question is gone from the
        // list.
        waitForList("the list without it", list, () -> adapter().getItemCount() == count);
    }

    @Test
    public void saveOfAQuestionDeletedMeanwhileFailsAndKeepsTheEditor() throws Exception {
        openList();
        writeQuestion("배송 문의", "교재가 오지 않았어요.");
        ActivityController<QnaActivity> stale = openPost(0);
        // Two screens are opened on the same post: stale keeps its loaded copy while other deletes
        // the post on the server.
        ActivityController<QnaActivity> other = openPost(0);
        other.get().findViewById(R.id.qna_delete).performClick();
        ((MyAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.button1).performClick();
        // Other's result is never handed to the list, because only the server-side delete matters
        // here.
        waitFor("delete", () -> other.get().isFinishing());

        stale.get().findViewById(R.id.qna_modify).performClick();
        waitFor("edit mode", () -> stale.get().displayMode == QnaActivity.MODE_MODIFY);
        ((EditText) stale.get().findViewById(R.id.QnaContent)).setText("추가 질문");
        stale.get().findViewById(R.id.navigation_right).performClick();
        // The server refuses the edit and the screen reports it with the msg_modify_failed toast.
        waitFor("refusal", () -> list.getString(R.string.msg_modify_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The editor stays open after the refusal, so the typed text is not lost.
        assertFalse(stale.get().isFinishing());
    }
}
