package com.galleza.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.galleza.ui.UrlSchemeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 23: a web link to a lecture's video plays that section. */
public class DeepLinkJobTest extends PlayJobTestBase {

    private static final Uri LINK = Uri.parse("https://www.lecture-host.example/M/mlVideo.asp?uId=alice%40galleza"
            + "&lType=1&oCode=O24A0101&cCode=0101A01&aSeq=1&cLim=72&sNo=3");

    @Test
    public void linkPlaysTheNamedSection() throws Exception {
        logIn("alice", "alice1234");
        // what the launcher screen hands on for a link the browser opened with the app
        track(Robolectric.buildActivity(UrlSchemeActivity.class, new Intent(context, UrlSchemeActivity.class).setData(LINK)).setup());
        Application app = (Application) context;
        waitFor("player URI", () -> shadowOf(app).peekNextStartedActivity() != null);
        Uri uri = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("3", uri.getQueryParameter("lectureid"));
        assertEquals("3강. 부동산 경제론", uri.getQueryParameter("vodtitle"));
        assertTrue(uri.getQueryParameter("vodurl"), uri.getQueryParameter("vodurl").contains("/galleza/0101A01/s03_sd.mp4?uid=alice%40galleza&"));
    }
}
