/*
 * Keeps a download queue of lecture sections in the database, where a section row's
 * downloadQueueId is its position, and turns queued rows into ZoneDownloadReqData requests.
 * Positions come from the section list's head and tail selectors. Inserts and deletes of lecture
 * and section rows are posted to the database handler and run in one transaction there, while the
 * calling thread polls until the task finishes. A preference counter holds the queue size and
 * current position: offer and remove adjust the size, and dequeue resets the position when nothing
 * can be selected.
 */
package com.galleza.storage;

import androidx.core.util.Pair;

import com.galleza.App;
import com.galleza.data.LectureListItem;
import com.galleza.data.SectionListItem;
import com.galleza.storage.db.Database;
import com.galleza.storage.pref.P;
import com.galleza.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;

import timber.log.Timber;

public final class VideoQueue {

    /**
     * Equals 2^30 - 1 and is passed to both position selectors.
     */
    private static final int QUEUE_SIZE = 1024 * 1024 * 1024 - 1;

    private boolean downloading = false;

    private final Database db = App.db();


    public synchronized boolean isDownloading() {
        return downloading;
    }

    public synchronized void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }


    public void offer(boolean isFirst, LectureListItem lectureXMLItem, SectionListItem sectionItem) {
        // true takes the position from the tail selector and false from the head selector; a
        // non-positive result ends the offer with nothing written.
        int downloadQueueId = isFirst ? getTailId() : getHeadId();
        if (downloadQueueId <= 0) return;
        // Set before save() so an existing section that is only updated also carries status 1.
        sectionItem.downloadStatus = 1;

        // Only 1, a newly inserted section, grows the size counter, so offering a section that
        // already has a row does not count it twice.
        if (save(downloadQueueId, lectureXMLItem, sectionItem) > 0) {
            P.downloads().queueSizeAdd(1);
        }
    }

    public boolean offer(ZoneDownloadReqData zoneDownloadReqData) {
        int tailId = getTailId();
        if (tailId <= 0) return false;
        // Example: tail 10 and downloadId 5 give 9 > 5, so the request moves to 10; a downloadId
        // of 9 or more is kept.
        if (tailId - 1 > zoneDownloadReqData.downloadId)
            zoneDownloadReqData.downloadId = tailId;

        return update(zoneDownloadReqData);
    }

    public boolean save(ZoneDownloadReqData zoneDownloadReqData) {
        // For these statuses the row is written with position 0 instead of the request's
        // downloadId.
        if (zoneDownloadReqData.downloadStatus == 7 || zoneDownloadReqData.downloadStatus == 5) {
            zoneDownloadReqData.downloadId = 0;
        }
        return update(zoneDownloadReqData);
    }


    public ZoneDownloadReqData dequeue() {
        ZoneDownloadReqData zoneDownloadReqData = select();
        // select() also returns null when the section's lecture row is missing or createItem()
        // rejects its URL, and each of these cases resets the stored position too.
        if (zoneDownloadReqData == null) {
            P.downloads().queuePositionReset();
        }
        return zoneDownloadReqData;
    }

    public Pair<String, Integer> peek() {
        ZoneDownloadReqData zoneDownloadReqData = select();
        if (zoneDownloadReqData != null) {
            // createItem() built lectureId from SecNo, so it parses back to the section number.
            int lectureId = Integer.parseInt(zoneDownloadReqData.lectureId);
            return new Pair<String, Integer>(zoneDownloadReqData.courseId, lectureId);
        }
        return null;
    }

    public boolean hasItem() {
        // Asks the section list for its queue size, separately from the preference counter that
        // size() returns.
        return db.sectionList().queueSize() > 0;
    }

    public int size() {
        return P.downloads().queueSize();
    }

    public int current() {
        int queueSize = size();
        int queuePosition = P.downloads().queuePosition();
        // Example: size 3 and stored position 0 give 1; with size 0 the stored position is
        // returned unchanged.
        if (queueSize > 0) queuePosition++;
        return queuePosition;
    }


    public boolean remove(LectureListItem lectureXMLItem, SectionListItem sectionItem) {
        // The size counter drops only when delete() reports the section row removed.
        if (delete(lectureXMLItem, sectionItem)) {
            P.downloads().queueSizeReduce(1);
            return true;
        }
        return false;
    }


    private ZoneDownloadReqData select() {
        // Takes the next section from selectDownload() and pairs it with the lecture found by that
        // section's user and course code.
        SectionListItem sectionItem = db.sectionList().selectDownload();
        if (sectionItem != null) {
            LectureListItem lectureXMLItem = db.lectureList().selectByCourse(sectionItem.userId, sectionItem.CrsCode);
            if (lectureXMLItem != null) {
                return createItem(lectureXMLItem, sectionItem);
            }
        }
        return null;
    }

    /**
     * Blocks until the database handler runs the task, so it must not be called on that handler's
     * thread. Returns 1 when the section row was new, 0 when it existed, and -1 if the lecture
     * or section insert failed or the wait was interrupted.
     */
    private int save(int downloadQueueId, LectureListItem lectureXMLItem, SectionListItem sectionItem) {
        // Starts at -1, so a failed lecture insert, which never sets it, reports failure.
        AtomicReference<Integer> atomicResult = new AtomicReference<Integer>(-1);
        // The posted task clears this as its last step; the loop below polls it.
        AtomicReference<Boolean> atomicWait = new AtomicReference<Boolean>(true);
        try {
            App.db().handler().post(() -> {
                boolean res;
                db.beginTransaction();
                // The lecture row is written only if it is missing, so the sections of one lecture
                // share it.
                if (!db.lectureList().exists(lectureXMLItem, true)) {
                    res = db.lectureList().insert(lectureXMLItem, true);
                } else {
                    res = true;
                }
                if (res) {
                    // Stamped on both paths, so an existing section moves to the new position.
                    sectionItem.downloadQueueId = downloadQueueId;
                    if (!db.sectionList().exists(sectionItem, true)) {
                        sectionItem.downloadStatus = 1;
                        res = db.sectionList().insert(sectionItem, true);
                        atomicResult.set(res ? 1 : -1);
                    } else {
                        res = db.sectionList().update(sectionItem, true);
                        atomicResult.set(0);
                    }
                    // The transaction is marked successful only when the section write succeeded;
                    // a failed lecture insert skips this as well.
                    if (res) {
                        db.setTransactionSuccessful();
                    }
                }
                db.endTransaction();
                atomicWait.set(false);
            });

            // wait for the database thread to finish the transaction
            while (atomicWait.get()) {
                // Polls every 10 ms; an interrupt ends the wait, and whatever result is set at
                // that moment, possibly still -1, is returned.
                Thread.sleep(10);
            }

        } catch (InterruptedException e) {
            Timber.e(e);
        }

        return atomicResult.get();
    }

    private boolean update(ZoneDownloadReqData zoneDownloadReqData) {
        // lectureId holds the section number as text; a non-numeric value throws
        // NumberFormatException here.
        int lectureId = Integer.parseInt(zoneDownloadReqData.lectureId);
        return db.sectionList().updateDownload(
                zoneDownloadReqData.userId,
                zoneDownloadReqData.courseId,
                lectureId,
                zoneDownloadReqData.fileId,
                zoneDownloadReqData.downloadId,
                zoneDownloadReqData.downloadStatus
        );
    }

    private boolean delete(LectureListItem lectureXMLItem, SectionListItem sectionItem) {
        AtomicReference<Boolean> atomicResult = new AtomicReference<Boolean>(false);
        AtomicReference<Boolean> atomicWait = new AtomicReference<Boolean>(true);
        try {
            App.db().handler().post(() -> {
                boolean res;
                db.beginTransaction();
                // The section goes first so the exists check below sees only the sections that
                // remain.
                res = db.sectionList().delete(sectionItem, true);
                // drop the lecture once its last section is gone
                if (res && !db.sectionList().exists(sectionItem.userId, sectionItem.CrsCode, true)) {
                    db.lectureList().delete(lectureXMLItem, true);
                }
                // Marked successful whatever the outcome; the returned result reflects the section
                // delete alone, not the lecture delete.
                db.setTransactionSuccessful();
                db.endTransaction();
                atomicResult.set(res);
                atomicWait.set(false);
            });

            // wait for the database thread to finish the transaction
            while (atomicWait.get()) {
                Thread.sleep(10);
            }

        } catch (InterruptedException e) {
            Timber.e(e);
        }

        // Stays false if the wait was interrupted before the task set it.
        return atomicResult.get();
    }


    private int getHeadId() {
        return db.sectionList().selectDownloadIdHead(QUEUE_SIZE);
    }

    private int getTailId() {
        return db.sectionList().selectDownloadIdTail(QUEUE_SIZE);
    }


    public static ZoneDownloadReqData createItem(LectureListItem lectureItem, SectionListItem sectionItem) {
        // Any exception while reading the rows is logged and turned into null, which select()
        // passes on as if nothing were queued.
        try {
            ZoneDownloadReqData zoneDownloadReqData = new ZoneDownloadReqData();
            String baseUrl = urlBaseFix(sectionItem.getSecUrl());
            // urlBaseFix() returns null for an unrecognised host, and a blank result makes the
            // whole request null.
            if (StringUtils.isBlank(baseUrl)) {
                return null;
            }
            // The section's queue position becomes the request's downloadId, which
            // offer(ZoneDownloadReqData) and update() later write back.
            zoneDownloadReqData.downloadId = sectionItem.downloadQueueId;
            // Fixed site values and empty placeholders; only user, course, lecture, preroll and
            // file name come from the rows.
            zoneDownloadReqData.siteId = "45";
            zoneDownloadReqData.siteName = "Example Academy";
            zoneDownloadReqData.userId = sectionItem.userId;
            zoneDownloadReqData.userKey = "";
            zoneDownloadReqData.courseId = lectureItem.CrsCode;
            zoneDownloadReqData.courseName = lectureItem.CrsName;
            zoneDownloadReqData.lectureId = String.valueOf(sectionItem.SecNo);
            zoneDownloadReqData.lectureName = sectionItem.SecName;
            // Preroll Update
            zoneDownloadReqData.prerollUrl = sectionItem.getPrerollUrl();
            zoneDownloadReqData.prerollTime = sectionItem.getPrerollTime();
            zoneDownloadReqData.isCert = 1;
            // fileName holds the shortened URL from urlBaseFix(), not the original address.
            zoneDownloadReqData.fileName = baseUrl;
            zoneDownloadReqData.fileTitle = sectionItem.SecName;
            zoneDownloadReqData.filePath = "";
            zoneDownloadReqData.totalLength = "";
            zoneDownloadReqData.bookMarkList = "";
            zoneDownloadReqData.etcInfo = "";
            return zoneDownloadReqData;
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }


    public static String urlBaseFix(String baseUrl) {
        if (StringUtils.isBlank(baseUrl)) {
            return null;
        }
        // No key is a prefix of another, so HashMap's unordered iteration picks the same entry
        // whatever the order.
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("http://m.site.gosi.vod.example", "A");
        hashMap.put("http://m.site.land.vod.example", "B");
        hashMap.put("http://m.partner.vod.example", "C");
        hashMap.put("http://m.site.cop.vod.example", "D");
        hashMap.put("http://m.site.teach.vod.example", "D");
        hashMap.put("http://m.site.etc.vod.example", "D");
        hashMap.put("http://m.site.b2b.vod.example", "D");

        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
            if (baseUrl.startsWith(entry.getKey())) {
                return baseUrl.replace(entry.getKey(), entry.getValue());
            }
        }
        // A URL matching no known prefix gives null, which makes createItem() return null.
        return null;
    }
}
