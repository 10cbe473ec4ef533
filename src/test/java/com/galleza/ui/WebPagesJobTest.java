/*
 * Each test opens a web-backed screen from the drawer and reads the URL the app built, either from
 * the intent it started or from the WebView's last load. It checks that URL's path and query, then
 * fetches it over HTTP and looks for a marker in the page. fetch is the only network helper: it
 * asserts a 200 status and decodes the body as UTF-8.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galleza.R;
import com.galleza.data.DrawerItem;
import com.google.android.material.tabs.TabLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The screens that show server web pages: events, the daily test and the professor Q&A. */
public class WebPagesJobTest extends LoggedInJobTest {

    /** The page the stand-in answers for a URL the app built. */
    private static String fetch(String url) throws Exception {
        // A connection is opened for the app's own URL, so the page fetched is exactly the one the
        // screen would load.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // getInputStream throws an IOException for 4xx and 5xx responses, so other non-200 codes
        // are the ones the assertion below catches.
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void eventsAreGroupedInTabsAndATapOpensTheEventPage() throws Exception {
        logIn("alice", "alice1234");
        EventsActivity activity = open(EventsActivity.class, openFromDrawer(DrawerItem.PRODUCTS_EVENTS)).get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // "all" and one tab per group
        waitFor("event tabs", () -> tabs.getTabCount() == 3);
        // Tab 0 is "all", so tab 2 is the second group, 경찰, whose label is the tab's custom
        // TextView.
        assertEquals("경찰", ((android.widget.TextView) tabs.getTabAt(2).getCustomView()).getText().toString());

        tabs.getTabAt(2).select();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Selecting the tab moves the pager, and that move is awaited before the page's fragment
        // is read.
        waitFor("the group's page", () -> pager.getCurrentItem() == 2);
        // The group page's fragment has the RecyclerView itself as its root view.
        RecyclerView events = (RecyclerView) ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
        // The 경찰 group holds one event.
        assertEquals(1, events.getAdapter().getItemCount());
        clickRow(events, 0);

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvBrowserActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra(AdvBrowserActivity.CONNECTION_URL);
        // The event's URL must end with the event's own HTML file, which the fetch below checks by
        // its content.
        assertTrue(url, url.endsWith("/files/events/cop-pass.html"));
        assertTrue(fetch(url).contains("cop-pass"));
    }

    @Test
    public void dailyTestOpensTheSubjectsTestPage() throws Exception {
        logIn("alice", "alice1234");
        DailyTestActivity activity = open(DailyTestActivity.class, openFromDrawer(DrawerItem.DAILY_TEST)).get();
        // row 0 is the first section's header, row 1 its first subject
        clickRow(activity.findViewById(android.R.id.list), 1);
        // The web view exists only once the subject tap has opened the test page.
        waitFor("test page", () -> activity.findViewById(R.id.DailyTestWebView) != null);
        // Idling the main looper lets the WebView record its load before getLastLoadedUrl is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Uri url = Uri.parse(shadowOf((WebView) activity.findViewById(R.id.DailyTestWebView)).getLastLoadedUrl());
        assertEquals("/M/Napp/CM/oneday_test.asp", url.getPath());
        assertEquals("landspa", url.getQueryParameter("domainname"));
        // The app builds domainname and Cate into the query from the tapped subject.
        assertEquals("A1", url.getQueryParameter("Cate"));
        // the stand-in knows the user from the message token and shows today's question
        String body = fetch(url.toString());
        // An ordered list in the body shows that the question page was served.
        assertTrue(body, body.contains("<ol>"));
    }

    @Test
    public void professorQnaLogsTheUserInOnTheWebPage() throws Exception {
        logIn("alice", "alice1234");
        // The drawer's PQNA entry opens the browser screen directly instead of a list.
        AdvBrowserActivity activity = open(AdvBrowserActivity.class, openFromDrawer(DrawerItem.PQNA)).get();

        Uri url = Uri.parse(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        // The first page loaded is the cookie-setting login, with from=profqna naming where to
        // continue.
        assertEquals("/M/Napp/ML/V2/LoginSetCookie.asp", url.getPath());
        assertEquals("profqna", url.getQueryParameter("from"));
        String body = fetch(url.toString());
        // The ampersand appears HTML-escaped in the page, so the escaped form is matched.
        assertTrue(body, body.contains("교수님 Q&amp;A"));
    }
}
