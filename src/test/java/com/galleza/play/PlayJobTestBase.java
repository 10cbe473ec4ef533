package com.galleza.play;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galleza.App;
import com.galleza.R;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.data.consts.LECTURES;
import com.galleza.net.downloaders.LectureListDownloader;
import com.galleza.services.DownloadQueueService;
import com.galleza.storage.pref.P;
import com.galleza.ui.LoggedInJobTest;
import com.galleza.ui.SectionsActivity;
import com.galleza.ui.adapters.SectionListAdapter;
import com.galleza.ui.fragments.SectionsFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService3;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.StandInServer;

/**
 * The steps the play and download jobs start from (log in, list the paid lectures, open a
 * lecture's sections, each through the app's own screens and tasks), and the joins between the
 * app and its services that Android makes and Robolectric leaves to the test.
 */
public abstract class PlayJobTestBase extends LoggedInJobTest {

    protected ServiceController<DownloadQueueService> queueService;
    protected ServiceController<DownloadService3> downloadService;
    private int startId;
    private StandInServer ownServer;
    private final List<ActivityController<?>> activities = new ArrayList<>();

    /** Keeps an activity to close at the end of the test. */
    protected <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        activities.add(controller);
        return controller;
    }

    /**
     * Points the app at a stand-in of this test's own, for a test whose records would change what
     * the shared one answers to other tests.
     */
    protected void useOwnServer() throws Exception {
        if (ownServer != null) ownServer.stop();
        ownServer = StandInServer.start(0, Paths.get("stubs/server/data"));
        P.settings().putServerURL(ownServer.baseUrl());
        ConfigurationManager.setContentServerUrl(context, ownServer.contentBaseUrl());
    }

    @Override
    protected void logIn(String id, String password) throws Exception {
        super.logIn(id, password);
        // the lecture list it opens next is not what these jobs start from
        shadowOf((Application) context).clearNextStartedActivities();
    }

    /** The paid lecture with this course code, as the lecture list loads it. */
    protected LectureListItem paidLecture(String crsCode) throws Exception {
        LectureListDownloader task = new LectureListDownloader(LECTURES.API_PAID, true, false) { };
        task.execute();
        waitFor("lecture list", () -> !task.isRunning() && !task.mItems.isEmpty());
        for (LectureListItem item : task.mItems) if (item.CrsCode.equals(crsCode)) return item;
        throw new AssertionError("no lecture " + crsCode);
    }

    /** Opens the lecture's sections screen and waits until its sections are loaded. */
    protected ActivityController<SectionsActivity> openSections(LectureListItem lecture) throws Exception {
        Intent intent = new Intent(context, SectionsActivity.class).putExtra("l", lecture);
        ActivityController<SectionsActivity> controller = track(Robolectric.buildActivity(SectionsActivity.class, intent).setup());
        waitFor("sections", () -> section(controller.get(), 0, 1) != null);
        return controller;
    }

    /** The sections tab of the given mode (0 streaming, 1 downloads). */
    protected static SectionsFragment tab(SectionsActivity activity, int mode) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SectionsFragment && f.getArguments().getInt("m") == mode) return (SectionsFragment) f;
        }
        return null;
    }

    /** The section a tab shows, or null while the tab or its list is not there yet. */
    protected static SectionListItem section(SectionsActivity activity, int mode, int secNo) {
        SectionsFragment tab = tab(activity, mode);
        if (tab == null || tab.getView() == null) return null;
        RecyclerView list = tab.getView().findViewById(android.R.id.list);
        SectionListAdapter adapter = (SectionListAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            SectionListItem item = adapter.getItem(i);
            if (item != null && item.SecNo == secNo) return item;
        }
        return null;
    }

    /**
     * Creates the two download services and lets bindService reach them, which Robolectric does
     * only for a binder it is given.
     */
    protected void createDownloadServices() {
        onWifi();
        downloadService = Robolectric.buildService(DownloadService3.class).create();
        queueService = Robolectric.buildService(DownloadQueueService.class).create();
        ShadowApplication app = shadowOf((Application) context);
        Intent download = new Intent(context, DownloadService3.class), queue = new Intent(context, DownloadQueueService.class);
        app.setComponentNameAndServiceForBindServiceForIntent(download, download.getComponent(), downloadService.get().onBind(download));
        app.setComponentNameAndServiceForBindServiceForIntent(queue, queue.getComponent(), queueService.get().onBind(queue));
    }

    /** The dialog the player shows, or null while it shows none. */
    protected static AlertDialog playerDialog(Activity player) {
        DialogFragment dialog = player instanceof FragmentActivity ? (DialogFragment) ((FragmentActivity) player)
                .getSupportFragmentManager().findFragmentByTag("ZONEPLAYER_DIALOG") : null;
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    /**
     * Says OK to the player's network warning, which it shows over mobile data while "Wi-Fi only"
     * is on (the app's default).
     */
    protected static void acceptNetworkWarning(Activity player) {
        AlertDialog alert = playerDialog(player);
        assertEquals(player.getString(R.string.zp_dialog_message_network_warning),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On Wi-Fi: over mobile data (Robolectric's default network) downloads wait for the setting. */
    protected void onWifi() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Ends the activities and download services as Android would when the test's process goes.
     */
    @After
    public void endActivitiesAndServices() throws Exception {
        // Activities left open would hold the process lifecycle, which outlives this Application,
        // in the started state for the next test.
        for (ActivityController<?> activity : activities) {
            if (!activity.get().isDestroyed()) activity.pause().stop().destroy();
        }
        if (queueService != null) queueService.destroy();
        if (downloadService != null) downloadService.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        if (ownServer != null) ownServer.stop();
    }

    /**
     * Hands the start commands the app sent to the download services, as Android would. Robolectric
     * lists bindService intents among them: the queue service's start intents always name an action,
     * its bind intent none.
     */
    protected void deliverServiceStarts() {
        Intent intent;
        while ((intent = shadowOf((Application) context).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(DownloadQueueService.class.getName()) && intent.getAction() != null) {
                queueService.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(DownloadService3.class.getName())) {
                downloadService.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Queues a section from the downloads tab and waits until it is downloaded. */
    protected void download(SectionsActivity sections, LectureListItem lecture, int secNo) throws Exception {
        tab(sections, 1).onEnqueueClicked(lecture, section(sections, 1, secNo), false);
        waitFor("download of section " + secNo, () -> {
            deliverServiceStarts();
            return downloadStatus(lecture, secNo) == 7;
        });
    }

    /** The section's download status as the app stored it, -1 when it has no row. */
    protected static int downloadStatus(LectureListItem lecture, int secNo) {
        SectionListItem s = App.db().sectionList().selectByCourseSection(lecture.userId, lecture.CrsCode, secNo);
        return s == null ? -1 : s.downloadStatus;
    }

    /** The bytes the content server has for a file, as the download service asks for them. */
    protected static byte[] contentOf(String fileName, String userId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().contentBaseUrl() + "/service/certificate_dn/" + fileName).openConnection();
        c.setRequestProperty("User-Id", userId);
        return read(c);
    }

    /** A field of the player activity, which offers no other view of what it parsed and prepared. */
    protected static Object field(Object owner, String name) {
        try {
            Field f = ExoPlayer2Activity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static byte[] read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
