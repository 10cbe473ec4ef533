/*
 * Checks that a browsable VIEW intent for a lecture's web video page is taken by the app and ends
 * in the video player playing the section the link names. The test logs in, confirms that another
 * page on the same host resolves to no activity, opens the link through AppRunner, accepts the
 * player's network warning, then reads the player's private fields.
 */
package com.galleza.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import android.content.Intent;
import android.net.Uri;

import com.galleza.AppRunner;
import com.google.android.exoplayer2.ExoPlayer;

import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;

import org.junit.Test;

/** A web link to a lecture's video plays that section. */
public class DeepLinkJobTest extends PlayJobTestBase {

    /**
     * The query carries the user id, lecture type, open-course and course codes, apply sequence,
     * limit and section number 3; the user's @ is percent-encoded.
     */
    private static final Uri LINK = Uri.parse("https://www.lecture-host.example/M/mlVideo.asp?uId=alice%40galleza"
            + "&lType=1&oCode=O24A0101&cCode=0101A01&aSeq=1&cLim=72&sNo=3");

    @Test
    public void linkPlaysTheNamedSection() throws Exception {
        logIn("alice", "alice1234");
        // the host's other pages stay with the browser
        assertNull(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.lecture-host.example/M/notice.asp"))
                .addCategory(Intent.CATEGORY_BROWSABLE).resolveActivity(context.getPackageManager()));
        runner = new AppRunner(null);
        // the browser hands the link on to the app whose filter takes it
        runner.open(new Intent(Intent.ACTION_VIEW, LINK).addCategory(Intent.CATEGORY_BROWSABLE));
        runner.runUntil("network warning", () -> playerDialog(runner.top()) != null);
        acceptNetworkWarning(runner.top());
        runner.runUntil("player", () -> runner.top() instanceof ExoPlayer2Activity
                && ((ExoPlayer) field(runner.top(), "player")).getCurrentMediaItem() != null);
        ZonePlayerData data = (ZonePlayerData) field(null, "data");
        assertEquals("3", data.lectureID);
        assertEquals("3강. 부동산 경제론", data.playTitle);
        // The message argument prints the actual URL if the check fails.
        assertTrue(data.mrl, data.mrl.contains("/galleza/0101A01/s03_sd.mp4?uid=alice%40galleza&"));
    }
}
