/*
 * Opens the notice list from the drawer's notices item and waits for four rows. It taps row 1, the
 * first notice after the pinned one, then checks that notice's title and its WebView URL.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.data.DrawerItem;

import org.junit.Test;

public class NoticeJobTest extends LoggedInJobTest {

    @Test
    public void noticeListOpensANotice() throws Exception {
        logIn("alice", "alice1234");
        NoticeListActivity activity = open(NoticeListActivity.class, openFromDrawer(DrawerItem.NOTICES)).get();
        RecyclerView list = activity.findViewById(android.R.id.list);
        // the pinned notice, then the others newest first
        waitForList("notices", activity, () -> list.getAdapter().getItemCount() == 4);

        clickRow(list, 1);
        waitFor("notice", () -> activity.findViewById(R.id.NoticeWebView) != null);
        assertEquals("서버 점검 안내", ((TextView) activity.findViewById(R.id.NoticeTitleText)).getText().toString());
        Uri page = Uri.parse(shadowOf((WebView) activity.findViewById(R.id.NoticeWebView)).getLastLoadedUrl());
        // Only the path suffix is checked; the URL itself becomes the failure message.
        assertTrue(page.toString(), page.getPath().endsWith("/BoardView.asp"));
        assertEquals("3399", page.getQueryParameter("bbsid"));
        // bbsid picks the notice board and ID the notice; both must match the tapped row.
        assertEquals("104", page.getQueryParameter("ID"));
    }
}
