/*
 * Manages a database-backed download queue of documents, where a row's downloadQueueId sets its
 * place and downloadStatus its state. Positions come from the documents list's head and tail
 * selectors, both given QUEUE_SIZE. The offer methods stamp a position on a request and write it,
 * save clears the position for some statuses, and dequeue, peek and select read rows back. The
 * downloading flag is guarded by the instance lock through its synchronized accessors.
 */
package com.galleza.storage;

import android.os.Handler;
import android.os.HandlerThread;

import com.galleza.App;
import com.galleza.data.CachedDocumentFile;
import com.galleza.data.DocReqData;
import com.galleza.storage.db.Database;

import java.util.List;

public final class DocumentQueue {

    /**
     * Equals 2^30 - 1, that is 1073741823, and is passed to both position selectors.
     */
    private static final int QUEUE_SIZE = 1024 * 1024 * 1024 - 1;

    private boolean downloading = false;

    private final Database db = App.db();
    /**
     * Bound to a HandlerThread started in the constructor, so tasks posted here run one after
     * another off the caller's thread.
     */
    public final Handler bgHandler;

    public DocumentQueue() {
        HandlerThread handlerThread = new HandlerThread("DocumentQueueThread");
        handlerThread.start();
        bgHandler = new Handler(handlerThread.getLooper());
    }

    public synchronized boolean isDownloading() {
        return downloading;
    }

    public synchronized void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }


    public long getId(DocReqData docReqData) {
        return db.documentsList().getId(docReqData);
    }

    public void offer(boolean last, DocReqData docReqData) {
        int downloadQueueId = last ? getTailId() : getHeadId();
        // A non-positive position ends the offer without touching the database.
        if (downloadQueueId <= 0) return;

        CachedDocumentFile cachedDocumentFile = docReqData.offlineFile();
        boolean hasVideo = cachedDocumentFile != null && cachedDocumentFile.exists();
        // The looked-up id replaces any id the request carried; a positive result means a row
        // already exists.
        docReqData.id = getId(docReqData);

        if (docReqData.id > 0) {
            if (!hasVideo) {
                docReqData.downloadQueueId = downloadQueueId;
                docReqData.downloadStatus = 1;
                db.documentsList().update(docReqData);
            } else {
                // already stored offline: take it out of the queue
                docReqData.downloadQueueId = 0;
                docReqData.downloadStatus = 7;
                db.documentsList().update(docReqData);
            }
        } else {
            // A new row is inserted as status 1 even if an offline copy exists; only existing rows
            // are checked for one.
            docReqData.downloadQueueId = downloadQueueId;
            docReqData.downloadStatus = 1;
            db.documentsList().insert(docReqData);
        }
    }

    public boolean offer(DocReqData docReqData) {
        int tailId = getTailId();
        if (tailId <= 0) return false;
        // Example: tail 10 and position 5 give 9 > 5, so the position becomes 10; a position of 9
        // or more is kept.
        if (tailId - 1 > docReqData.downloadQueueId)
            docReqData.downloadQueueId = tailId;

        return update(docReqData);
    }

    public boolean save(DocReqData docReqData) {
        // These statuses are written with position 0, as offer() does for a document whose offline
        // copy exists.
        if (docReqData.downloadStatus == 7 || docReqData.downloadStatus == 5) {
            docReqData.downloadQueueId = 0;
        }
        return update(docReqData);
    }


    public DocReqData dequeue() {
        return db.documentsList().selectDownload();
    }

    public DocReqData peek(long downloadId) {
        return db.documentsList().selectByDownloadId(downloadId);
    }


    public boolean remove(DocReqData docReqData) {
        // The id is looked up only when the request has none, so a known positive id is deleted
        // without a query.
        if (docReqData.id <= 0) {
            docReqData.id = db.documentsList().getId(docReqData);
        }
        return delete(docReqData);
    }


    public List<DocReqData> select(String crsCode) {
        return db.documentsList().selectByCrsCode(crsCode);
    }


    private boolean update(DocReqData docReqData) {
        return db.documentsList().update(docReqData);
    }

    private boolean delete(DocReqData docReqData) {
        return db.documentsList().delete(docReqData);
    }

    private int getHeadId() {
        return db.documentsList().selectDownloadIdHead(QUEUE_SIZE);
    }

    private int getTailId() {
        return db.documentsList().selectDownloadIdTail(QUEUE_SIZE);
    }

}
