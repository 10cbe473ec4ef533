/*
 * Runs the documents flow end to end on a simulated device. Shared storage is set up with a
 * primary volume and a documents provider. The user opens a paid course, goes to the materials
 * page and picks a storage folder on the first download. The document service then queues a
 * download, which completeDownload carries out in place of the system download manager. The test
 * checks that the zip landed under the course and section folders, that the row shows the finished
 * state, and that opening the zip unpacks its two files and lists them in a dialog.
 */
package com.galleza.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.galleza.ARGS;
import com.galleza.ExternalStorageDocuments;
import com.galleza.R;
import com.galleza.services.DocumentDownloadService;
import com.galleza.storage.pref.P;
import com.galleza.ui.adapters.ViewFragmentPagerAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

public class DocumentsJobTest extends LoggedInJobTest {

    /**
     * Both fields are set during the test and read by tapFile, so tapFile works only after the
     * materials list has been found.
     */
    private SectionsActivity sections;
    private RecyclerView materials;

    /** The device's shared storage: its volume and the system's documents provider for it. */
    private void deviceStorage() {
        // as on a device, the public folders (Documents, …) are at the top of the shared storage
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        ExternalStorageDocuments.install();
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    }

    /** Taps file {@code file} of the materials row {@code row}. */
    private void tapFile(int row, int file) {
        View item = row(materials, row);
        ((ViewGroup) item.findViewById(R.id.sub_items_layout)).getChildAt(file).performClick();
    }

    /** What the system's download manager does with a queued download. */
    private static void completeDownload(Context context) throws Exception {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(manager);
        // Exactly one request is expected; its id is then found by probing ids from 0 up to 99.
        waitFor("download request", () -> shadow.getRequestCount() == 1);
        long id = 0;
        while (id < 100 && shadow.getRequest(id) == null) id++;
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
        // The file is fetched from the request's URL and written to its destination, replacing any
        // old copy. This happens before the status is set and the completion broadcast is sent, so
        // the file is already there when the app reacts.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void materialsAreDownloadedIntoTheChosenFolderAndAZipIsUnpacked() throws Exception {
        deviceStorage();
        logIn("alice", "alice1234");
        LecturesPaidActivity myClass = open(LecturesPaidActivity.class, landing).get();
        RecyclerView lectures = myClass.findViewById(android.R.id.list);
        SwipeRefreshLayout loading = myClass.findViewById(R.id.swipe_refresh_layout);
        // The list must hold both courses and have stopped refreshing before a row is tapped.
        waitFor("course list", () -> lectures.getAdapter().getItemCount() == 2 && !loading.isRefreshing());
        row(lectures, 0).findViewById(R.id.main_layout).performClick();
        sections = open(SectionsActivity.class, shadowOf(myClass).getNextStartedActivity()).get();
        ViewPager pager = sections.findViewById(R.id.view_pager);
        // Page 2 of the pager is the materials list; its fragment's view is taken from the
        // adapter.
        pager.setCurrentItem(2);
        materials = ((ViewFragmentPagerAdapter) pager.getAdapter()).getItem(2).requireView().findViewById(android.R.id.list);
        // the sections that have materials
        waitFor("materials", () -> materials.getAdapter().getItemCount() == 2);

        // The first download asks for a folder to keep documents in: the user picks the storage.
        tapFile(1, 1);
        Intent pick = shadowOf(sections).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The picked tree is the root of the primary volume, as named by the provider installed
        // above.
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:");
        shadowOf(sections).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));

        tapFile(1, 1);
        // Started services are taken until the document download service appears, skipping others
        // the app started; that service is then run by hand with start id 1.
        Intent service;
        do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!service.getComponent().getClassName().equals(DocumentDownloadService.class.getName()));
        Robolectric.buildService(DocumentDownloadService.class, service).create().startCommand(0, 1);
        completeDownload(context);

        File lecture = new File(Environment.getExternalStorageDirectory(), ARGS.DOWNLOAD_DIR_NAME + "/부동산학개론 기본강의/부동산의 개념과 분류");
        File zip = new File(lecture, "ch02-notes.zip");
        // Both the file and the stored download date for section 2 must be set before the zip's
        // two entries are checked.
        waitFor("the document", () -> zip.length() > 0 && P.sectionList("mltests", "0101A01").getDocumentDownloadDate(2) > 0);
        try (ZipFile archive = new ZipFile(zip)) {
            assertEquals(2, archive.size());
        }
        TextView description = row(materials, 1).findViewById(R.id.section_description);
        assertTrue(description.getText().toString(), description.getText().toString().contains("다운완료"));

        // Opening the downloaded zip unpacks it beside itself (a path's '/' becomes '_') and offers
        // its files.
        tapFile(1, 1);
        // The fixed sizes show that each unpacked file was written whole.
        assertEquals(8000, new File(lecture, "ch02-summary.pdf").length());
        assertEquals(4000, new File(lecture, "tables_ch02-terms.hwp").length());
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.DialogListView);
        assertEquals(2, files.getAdapter().getCount());
    }
}
