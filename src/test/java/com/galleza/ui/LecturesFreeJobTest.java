/*
 * Logs in with the free button and opens the free lectures screen from the returned intent. It
 * waits for the first load, then expects two lectures in order. Picking group index 2 in the
 * groups dialog must narrow the list to the one education lecture.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.R;
import com.galleza.ui.dialogs.MyListDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LecturesFreeJobTest extends LoggedInJobTest {

    @Test
    public void freeLecturesAreListedAndFilteredByGroup() throws Exception {
        LecturesFreeActivity activity = open(LecturesFreeActivity.class, logInFree()).get();
        RecyclerView list = activity.findViewById(android.R.id.list);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // The list is read only after the swipe-refresh indicator stops, which marks the end of
        // the load.
        waitFor("free lectures", () -> !refresh.isRefreshing());
        assertEquals(List.of("교육학 맛보기", "민법 맛보기"), shown(list, R.id.lecture_title));

        // Groups come from the course codes: 06.. is 임용, 0105.. is 부동산.
        activity.findViewById(R.id.groups).performClick();
        MyListDialog dialog = (MyListDialog) ShadowDialog.getLatestDialog();
        // Index 2 of the groups dialog must be "임용", so the click below picks that group.
        assertEquals("임용", dialog.getItem(2));
        ((ListView) dialog.findViewById(R.id.DialogListView)).performItemClick(null, 2, 2);
        // Filtering reloads asynchronously, so the test polls until a single row remains.
        waitFor("group filter", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("교육학 맛보기"), shown(list, R.id.lecture_title));
    }
}
