package com.galleza.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.galleza.App;
import com.galleza.data.CachedDocumentFile;
import com.galleza.data.DocReqData;
import com.galleza.data.SectionFile;
import com.galleza.storage.DocumentQueue;
import com.galleza.storage.pref.P;
import com.galleza.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Downloads the queued lecture documents one at a time. DownloadManager fetches each into
 * DocReqData.tmpFile(); on its completion broadcast the file is copied into the document tree
 * (DocReqData.offlineFile) and the next one starts. The service runs while the queue is worked
 * on, so the completion broadcast is heard. The copy runs on the main thread (see onCreate), the
 * rest of the queue work on the queue's bgHandler.
 * Statuses as in the video queue: 1 queued, 4 downloading, 5 failed, 7 done.
 */
public final class DocumentDownloadService extends Service {

    private volatile int lastStartId;

    private final BroadcastReceiver downloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Downloads that are not in the document queue are not ours.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
            DocReqData item = queue().peek(downloadId);
            if (item != null && item.downloadStatus == 4) {
                finishDownload(item);
                queue().bgHandler.post(DocumentDownloadService.this::downloadNext);
            }
        }
    };

    private static DocumentQueue queue() {
        return App.documentQueue();
    }

    private DownloadManager downloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The broadcast comes from the system's download provider, so the receiver is exported.
        // It is handled on the main thread, as SectionsFragment's receiver for the same broadcast
        // posts its row refresh there, and the row must find the document copied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadComplete, filter, null, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(downloadComplete, filter, null, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        queue().bgHandler.post(this::downloadNext);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(downloadComplete);
        // A download still running is restarted by the next start.
        queue().setDownloading(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts the next queued document unless one is downloading; stops the service when none is
     * left. Runs on bgHandler.
     */
    private void downloadNext() {
        if (queue().isDownloading()) return;

        DocReqData item = P.docDownloads().isQueued() ? queue().dequeue() : null;
        if (item == null) {
            P.docDownloads().queuePositionReset();
            stopSelf(lastStartId);
            return;
        }

        DownloadManager manager = downloadManager();
        // An item left downloading by an earlier run starts over.
        if (item.downloadId > 0) manager.remove(item.downloadId);

        File tmp = item.tmpFile();
        tmp.delete();
        DownloadManager.Request request = new DownloadManager.Request(item.getUri())
                .setTitle(item.docTitle)
                .setDestinationUri(Uri.fromFile(tmp));
        item.downloadId = manager.enqueue(request);
        item.downloadStatus = 4;
        queue().save(item);
        queue().setDownloading(true);
    }

    /**
     * Copies a successful download into the document tree and records it; anything else leaves
     * the queue as failed. Runs on the main thread.
     */
    private void finishDownload(DocReqData item) {
        boolean success = getStatus(item.downloadId) == DownloadManager.STATUS_SUCCESSFUL
                && copyToDocument(item);
        item.tmpFile().delete();

        if (success) {
            item.downloadStatus = 7;
            queue().save(item);
            P.docDownloads().queuePositionNext();
            // The sections' document rows read this date under the "mltests" user.
            P.sectionList("mltests", item.crsCode).setDocumentDownloadDate(item.secNo, System.currentTimeMillis());
        } else {
            item.downloadStatus = 5;
            queue().save(item);
        }
        queue().setDownloading(false);
    }

    private int getStatus(long downloadId) {
        int status = 0;
        Cursor cursor = downloadManager().query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }
        return status;
    }

    private boolean copyToDocument(DocReqData item) {
        CachedDocumentFile target = item.offlineFile(true);
        if (target == null) return false;

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(item.tmpFile());
            output = getContentResolver().openOutputStream(target.getUri(), "wt");
            return output != null && IOUtils.copyStream(input, output, null);
        } catch (IOException e) {
            Timber.e(e);
            return false;
        } finally {
            IOUtils.safeClose(input);
            IOUtils.safeClose(output);
        }
    }

    /**
     * Adds the files to the end of the document queue.
     */
    public static void enqueue(List<SectionFile> items) {
        final List<SectionFile> files = new ArrayList<>(items);
        queue().bgHandler.post(() -> {
            for (SectionFile file : files) {
                queue().offer(false, DocReqData.createItem(file));
            }
            P.docDownloads().queuedByUser();
        });
    }

    /**
     * Starts the service, which downloads what the queue holds, leftovers of an earlier run
     * included.
     */
    public static void downloadNextAsync() {
        App.i().startService(new Intent(App.i(), DocumentDownloadService.class));
    }
}
