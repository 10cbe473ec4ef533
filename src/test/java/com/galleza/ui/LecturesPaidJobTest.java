/*
 * Tests the My class screen. myClass opens it, resets the controller, activity and list fields,
 * and waits until the three tabs exist and loading has ended. The row and shown helpers read the
 * current list, so they are only valid after myClass. One test covers tabs, the subject filter,
 * and favourite and hidden marks that survive clearing the local copies. The other checks the
 * player URI built by the continue button.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galleza.App;
import com.galleza.R;
import com.galleza.storage.pref.P;
import com.galleza.ui.dialogs.MyListDialog;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LecturesPaidJobTest extends LoggedInJobTest {

    /**
     * Replaced on every myClass call, so each reload works on a freshly built screen.
     */
    private ActivityController<LecturesPaidActivity> controller;
    private LecturesPaidActivity activity;
    private RecyclerView list;

    private void myClass(Intent intent) throws Exception {
        controller = open(LecturesPaidActivity.class, intent);
        activity = controller.get();
        list = activity.findViewById(android.R.id.list);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // Three tabs and no refresh in progress together mark a finished first load.
        waitFor("course list", () -> tabs.getTabCount() == 3 && !refresh.isRefreshing());
    }

    private View row(int position) {
        return row(list, position);
    }

    private List<String> shown() {
        return shown(list, R.id.lecture_title);
    }

    private void awaitToast(int message) throws Exception {
        // The toast appears asynchronously, so the test polls until the latest toast's text equals
        // the given string resource.
        waitFor("toast", () -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myClassHasCourseTabsAFilterAndKeepsFavouriteAndHiddenOnTheServer() throws Exception {
        Intent home = logInPaid();
        myClass(home);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals("수강중", tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.title_lectures_bonus), tabs.getTabAt(2).getText().toString());
        assertEquals(List.of("부동산학개론 기본강의", "경찰학 핵심정리"), shown());

        // Subject filter: the dialog offers "all" and the tab's subjects.
        activity.findViewById(R.id.subjects).performClick();
        MyListDialog dialog = (MyListDialog) ShadowDialog.getLatestDialog();
        // Item 0 is the "all" entry, so the first subject sits at index 1.
        assertEquals("경찰학", dialog.getItem(1));
        ListView items = dialog.findViewById(R.id.DialogListView);
        items.performItemClick(null, 1, 1);
        waitFor("filter", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("경찰학 핵심정리"), shown());
        activity.findViewById(R.id.subjects).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.DialogListView)).performItemClick(null, 0, 0);
        waitFor("filter off", () -> list.getAdapter().getItemCount() == 2);

        // The other tabs list their own courses.
        tabs.getTabAt(1).select();
        assertEquals(List.of("행정법 기출풀이"), shown());
        tabs.getTabAt(2).select();
        assertEquals(List.of("영어 어휘 특강"), shown());
        tabs.getTabAt(0).select();

        // Favourite the first course and hide the second.
        row(0).findViewById(R.id.fav_button).performClick();
        awaitToast(R.string.lecture_fav_on);
        // Tapping the right part of the second row hides that course, which leaves only the first
        // one listed.
        row(1).findViewById(R.id.right_layout).performClick();
        awaitToast(R.string.lecture_hide_on);
        assertEquals(List.of("부동산학개론 기본강의"), shown());
        // The screen is torn down so the next myClass builds and loads a new one.
        controller.pause().stop().destroy();

        // Forget both marks here (as on another device): the next load takes them from the server.
        String user = App.auth().getUserID();
        // The marks are keyed by user, course code and a second code. Clearing them locally forces
        // the reload to restore them from the server.
        P.lectureList(user).putFavorite("0101A01", "O24A0101", false);
        P.lectureList(user).putHidden("0203B02", "O24B0203", false);
        myClass(home);
        assertTrue(P.lectureList(user).getFavorite("0101A01", "O24A0101"));
        assertTrue(P.lectureList(user).getHidden("0203B02", "O24B0203"));
        // My class opens on the favourites once there are some.
        assertTrue(((CheckBox) activity.findViewById(R.id.favorites)).isChecked());
        assertEquals(List.of("부동산학개론 기본강의"), shown());
        // The hidden filter lists only the course hidden earlier.
        activity.findViewById(R.id.hidden).performClick();
        assertEquals(List.of("경찰학 핵심정리"), shown());

        // Showing it again and unstarring clear the marks on the server too.
        row(0).findViewById(R.id.right_layout).performClick();
        awaitToast(R.string.lecture_hide_off);
        activity.findViewById(R.id.all).performClick();
        // After switching back to all, row 0 is the favourited course, and its button unstars it.
        row(0).findViewById(R.id.fav_button).performClick();
        awaitToast(R.string.lecture_fav_off);
        controller.pause().stop().destroy();
        myClass(home);
        assertFalse(P.lectureList(user).getFavorite("0101A01", "O24A0101"));
        assertFalse(P.lectureList(user).getHidden("0203B02", "O24B0203"));
        // With both marks cleared on the server, the reload shows both courses again in their
        // first order.
        assertEquals(List.of("부동산학개론 기본강의", "경찰학 핵심정리"), shown());
    }

    @Test
    public void continueStreamsTheLastStudiedSection() throws Exception {
        myClass(logInPaid());
        row(0).findViewById(R.id.left_button).performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand the captured intent out, since a lambda
        // cannot assign to a local.
        waitFor("player", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // alice last studied section 2 of 0101A01, up to 700 s: the server's gate key rides on the VOD URL.
        Uri uri = started[0].getData();
        assertEquals(activity.getString(R.string.player_scheme), uri.getScheme());
        assertEquals("player", uri.getHost());
        assertTrue(started[0].hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("45", uri.getQueryParameter("siteid"));
        assertEquals("0101A01", uri.getQueryParameter("courseid"));
        assertEquals("2", uri.getQueryParameter("lectureid"));
        assertEquals("alice@galleza", uri.getQueryParameter("userid"));
        assertEquals("700", uri.getQueryParameter("playcurtime"));
        assertEquals("2강. 부동산의 개념과 분류", uri.getQueryParameter("vodtitle"));
        // The URL is also the failure message. The pattern requires the uid with '@'
        // percent-encoded as %40, a numeric exp, and a 32-character k.
        assertTrue(uri.getQueryParameter("vodurl"), uri.getQueryParameter("vodurl")
                .matches("http://m\\.site\\.land\\.vod\\.example/galleza/0101A01/s02_sd\\.mp4\\?uid=alice%40galleza&exp=\\d+&k=\\w{32}"));
    }
}
