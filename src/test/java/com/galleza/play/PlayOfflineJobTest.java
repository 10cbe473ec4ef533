/*
 * Checks that a section downloaded through the download services is later played from the device
 * rather than streamed. The test downloads section 1 of a paid lecture, reopens the sections
 * screen and taps play on the downloads tab. It then reads the URI of the activity the app
 * started: its mrl must point at the local server's port and the course subdirectory, and
 * islocalplay must be 1.
 */
package com.galleza.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.galleza.data.LectureListItem;
import com.galleza.ui.SectionsActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** A downloaded section plays from the DRM library's local file server. */
public class PlayOfflineJobTest extends PlayJobTestBase {

    @Test
    public void downloadedSectionPlaysFromTheLocalServer() throws Exception {
        logIn("alice", "alice1234");
        LectureListItem lecture = paidLecture("0101A01");
        createDownloadServices();
        ActivityController<SectionsActivity> sections = openSections(lecture);
        download(sections.get(), lecture, 1);
        sections.pause().stop().destroy();

        // Back on the lecture's downloads, the section plays from the device.
        sections = openSections(lecture);
        tab(sections.get(), 1).onPlayClicked(lecture, section(sections.get(), 1, 1));
        Application app = (Application) context;
        waitFor("player URI", () -> shadowOf(app).peekNextStartedActivity() != null);
        Uri uri = shadowOf(app).getNextStartedActivity().getData();
        File file = new File(ContentFileManager.getInstance(context).makeSubDirectory("45", lecture.CrsCode), "1.mp4");
        assertEquals("http://localhost:" + IMGApplication.mZoneHttpDPort + file.getPath(), uri.getQueryParameter("mrl"));
        assertEquals("1", uri.getQueryParameter("islocalplay"));

        // A ranged GET for bytes 1000-1999 has to come back as 206 with exactly 1000 bytes. Those
        // bytes must equal the same slice of the source file's content for this user, so the local
        // server must serve partial content from the right offset.
        HttpURLConnection get = (HttpURLConnection) new URL(uri.getQueryParameter("mrl")).openConnection();
        get.setRequestProperty("Range", "bytes=1000-1999");
        assertEquals(206, get.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(contentOf("B/galleza/0101A01/s01_sd.mp4", "alice@galleza"), 1000, 2000), read(get));
    }
}
