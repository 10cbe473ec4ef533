/*
 * Follows a paid lecture from the my-class list into its sections screen and checks the first
 * three tabs of its pager. The test opens my class, waits for its two lectures, and taps the first
 * one. It then opens the sections screen from the intent that tap started and reads each tab's
 * list through the pager adapter's fragments.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.galleza.R;
import com.galleza.ui.adapters.ViewFragmentPagerAdapter;

import java.util.List;

import org.junit.Test;

public class SectionsJobTest extends LoggedInJobTest {

    @Test
    public void tappingALectureOpensItsSections() throws Exception {
        // logInPaid supplies the intent that opens my class for a user with paid lectures.
        LecturesPaidActivity myClass = open(LecturesPaidActivity.class, logInPaid()).get();
        RecyclerView lectures = myClass.findViewById(android.R.id.list);
        SwipeRefreshLayout loading = myClass.findViewById(R.id.swipe_refresh_layout);
        // Both the row count and the end of refreshing are awaited, so the two rows are from the
        // finished load.
        waitFor("course list", () -> lectures.getAdapter().getItemCount() == 2 && !loading.isRefreshing());
        row(lectures, 0).findViewById(R.id.main_layout).performClick();
        // The tap's started intent is captured here and opened as its own activity below.
        Intent sections = shadowOf(myClass).getNextStartedActivity();

        SectionsActivity activity = open(SectionsActivity.class, sections).get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        ViewFragmentPagerAdapter tabs = (ViewFragmentPagerAdapter) pager.getAdapter();
        // requireView throws IllegalStateException if the tab's fragment has no view yet, so this
        // relies on the first tab being created when the screen opens.
        RecyclerView streaming = tabs.getItem(0).requireView().findViewById(android.R.id.list);
        // The streaming tab must list the lecture's three sections before its texts are read.
        waitFor("sections", () -> streaming.getAdapter().getItemCount() == 3);
        assertEquals(List.of("부동산학개론 오리엔테이션", "부동산의 개념과 분류", "부동산 경제론"),
                shown(streaming, R.id.section_title));
        // Studied minutes of each section come from the server's records.
        assertEquals(List.of("1강 ｜ 100% ｜ 30분/30분 ｜ -", "2강 ｜ 29% ｜ 10분/42분 ｜ -", "3강 ｜ 0% ｜ 0분/38분 ｜ -"),
                shown(streaming, R.id.section_description));

        // Downloads: pick several at once; Materials keeps its own selection mode.
        pager.setCurrentItem(1);
        // The checkbox belongs to the activity, not to a tab, so one view shows the selection
        // state of whichever tab is current.
        CheckBox multiSelect = activity.findViewById(R.id.multi_select_button);
        multiSelect.performClick();
        assertTrue(multiSelect.isChecked());
        pager.setCurrentItem(2);
        RecyclerView materials = tabs.getItem(2).requireView().findViewById(android.R.id.list);
        // The materials tab lists only two of the three sections.
        assertEquals(List.of("부동산학개론 오리엔테이션", "부동산의 개념과 분류"), shown(materials, R.id.section_title));
        // Switching to materials shows the box unchecked, and returning to downloads shows it
        // checked again.
        assertFalse(multiSelect.isChecked());
        pager.setCurrentItem(1);
        assertTrue(multiSelect.isChecked());
    }
}
