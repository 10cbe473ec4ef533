/*
 * Follows a push tap to the news screen. It builds the intent FCMSchemeActivity receives and opens
 * the screen that activity starts. It then waits for two news items, taps the first, and checks
 * the path and query of the URL its WebView loaded.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.galleza.R;
import com.galleza.services.FCMMessagingService;

import org.junit.Test;

/** The drawer has no news item; a push naming the news screen is the way there. */
public class NewsJobTest extends LoggedInJobTest {

    @Test
    public void aNewsPushOpensTheNewsListAndANewsPage() throws Exception {
        logIn("alice", "alice1234");
        // The screen action type together with the actionUri "news" is what routes this push to
        // the news list.
        Intent tap = new Intent(context, FCMSchemeActivity.class).putExtra("google.message_id", "m-news")
                .putExtra("actionType", FCMMessagingService.ACTION_SCREEN).putExtra("actionUri", "news");
        FCMSchemeActivity scheme = open(FCMSchemeActivity.class, tap).get();
        NewsListActivity activity = open(NewsListActivity.class, shadowOf(scheme).getNextStartedActivity()).get();
        RecyclerView list = activity.findViewById(android.R.id.list);
        waitForList("news", activity, () -> list.getAdapter().getItemCount() == 2);

        clickRow(list, 0);
        waitFor("news page", () -> activity.findViewById(R.id.NewsWebView) != null);
        // The Robolectric WebView shadow records the last loaded URL, which is parsed so its path
        // and parameters can be checked.
        Uri page = Uri.parse(shadowOf((WebView) activity.findViewById(R.id.NewsWebView)).getLastLoadedUrl());
        assertEquals("/M/Napp/ML/V2/BoardView.asp", page.getPath());
        assertEquals("3516", page.getQueryParameter("bbsid"));
        assertEquals("202", page.getQueryParameter("ID"));
    }
}
