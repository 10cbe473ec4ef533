/*
 * Stores one row per course document to download, holding course and section identity, title, URL,
 * a queue position, a status and a download id, and maps rows to and from DocReqData. A queue
 * position above zero marks a queued row; the head and tail helpers compute a position below the
 * lowest or above the highest, and selectDownload picks the highest-positioned queued row with
 * status below 5. Queries are built with the query builder and run through the Table base class,
 * and each reader closes its cursor. queueSize alone runs on the shared database handler thread
 * and blocks its caller until the count arrives.
 */
package com.galleza.storage.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.galleza.App;
import com.galleza.data.DocReqData;
import com.galleza.sqlitequerybuilder.api.Column;
import com.galleza.sqlitequerybuilder.api.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

import static com.galleza.sqlitequerybuilder.api.ColumnConstraint.NOT_NULL;
import static com.galleza.sqlitequerybuilder.api.ColumnConstraint.PRIMARY_KEY_AUTO_INCREMENT;
import static com.galleza.sqlitequerybuilder.api.ColumnType.INTEGER;
import static com.galleza.sqlitequerybuilder.api.ColumnType.TEXT;

/**
 * DocumentsList
 * Class to handle operations on the class documents download list.
 */
@SuppressWarnings("unused")
public class DocumentsList extends Table {

    private static final String TABLE = "document_list";
    private static final String CRS_CODE = "crs_code";
    private static final String SEC_NO = "sec_no";
    private static final String CRS_NAME = "crs_name";
    private static final String SEC_NAME = "sec_name";
    private static final String DOCUMENT_TITLE = "doc_title";
    private static final String DOWNLOAD_URL = "download_url";
    private static final String DOWNLOAD_QUEUE_ID = "download_queue_id";
    private static final String DOWNLOAD_STATUS = "download_status";
    private static final String DOWNLOAD_ID = "download_id";

    DocumentsList(Database database) {
        super(database, TABLE);
    }

    /**
     * Returns one below the smallest positive queue id, or defaultMax - 1 when no row has one; ids
     * 3 and 7 give 2, and an empty queue with defaultMax 100 gives 99.
     */
    public int selectDownloadIdHead(int defaultMax) {
        String queryStr = SQLiteQueryBuilder
                .select("(IFNULL(MIN(download_queue_id), " + defaultMax + ") - 1)")
                .from(TABLE)
                .where(op(DOWNLOAD_QUEUE_ID, ">", 0))
                .build();
        return selectDownloadId(queryStr);
    }

    /**
     * Returns one above the largest positive queue id, or defaultMax + 1 when no row has one; ids
     * 3 and 7 give 8.
     */
    public int selectDownloadIdTail(int defaultMax) {
        String queryStr = SQLiteQueryBuilder
                .select("(IFNULL(MAX(download_queue_id), " + defaultMax + ") + 1)")
                .from(TABLE)
                .where(op(DOWNLOAD_QUEUE_ID, ">", 0))
                .build();
        return selectDownloadId(queryStr);
    }

    /**
     * Reads the single computed column, falling back to 0 if there is no row, though an aggregate
     * without GROUP BY always yields exactly one.
     */
    private int selectDownloadId(String queryStr) {
        int min = 0;
        Cursor cursor = rawQuery(queryStr);
        if (cursor.moveToFirst()) {
            min = cursor.getInt(0);
        }
        cursor.close();
        return min;
    }

    /**
     * Among queued rows with status below 5, returns the one with the highest queue id, so a row
     * placed with the tail value is picked before the others; null when none match.
     */
    public DocReqData selectDownload() {
        String queryStr = SQLiteQueryBuilder.select(BaseColumns._ID,
                CRS_CODE,
                SEC_NO,
                CRS_NAME,
                SEC_NAME,
                DOCUMENT_TITLE,
                DOWNLOAD_URL,
                DOWNLOAD_QUEUE_ID,
                DOWNLOAD_STATUS,
                DOWNLOAD_ID)
                .from(TABLE)
                .where(op(DOWNLOAD_QUEUE_ID, ">", 0))
                .and(op(DOWNLOAD_STATUS, "<", 5))
                .orderBy(DOWNLOAD_QUEUE_ID).desc()
                .limit(1)
                .build();
        return getItem(rawQuery(queryStr));
    }

    /**
     * Returns the row with this download id, the first one the query yields if several match, or
     * null if none do.
     */
    public DocReqData selectByDownloadId(long downloadId) {
        String queryStr = SQLiteQueryBuilder.select(BaseColumns._ID,
                CRS_CODE,
                SEC_NO,
                CRS_NAME,
                SEC_NAME,
                DOCUMENT_TITLE,
                DOWNLOAD_URL,
                DOWNLOAD_QUEUE_ID,
                DOWNLOAD_STATUS,
                DOWNLOAD_ID)
                .from(TABLE)
                .where(eq(DOWNLOAD_ID, downloadId))
                .build();
        Cursor cursor = rawQuery(queryStr);
        return getItem(cursor);
    }

    /**
     * All rows for a course code, in the order SQLite returns them; an empty list if none match,
     * or only the rows read before a mapping error.
     */
    public List<DocReqData> selectByCrsCode(String crsCode) {
        String queryStr = SQLiteQueryBuilder
                .select(BaseColumns._ID,
                        CRS_CODE,
                        SEC_NO,
                        CRS_NAME,
                        SEC_NAME,
                        DOCUMENT_TITLE,
                        DOWNLOAD_URL,
                        DOWNLOAD_QUEUE_ID,
                        DOWNLOAD_STATUS,
                        DOWNLOAD_ID)
                .from(TABLE)
                .where(eq(CRS_CODE, crsCode))
                .build();
        Cursor cursor = rawQuery(queryStr);
        return getItems(cursor);
    }

    public int queueSize() {
        int size = 0;
        String queryStr = SQLiteQueryBuilder
                .select(COUNT(BaseColumns._ID, "_count"))
                .from(TABLE)
                .where(op(DOWNLOAD_QUEUE_ID, ">", 0))
                .and(op(DOWNLOAD_STATUS, "<", 5))
                .build();

        // Only the handler thread clears free, and only after storing the count; the calling
        // thread polls every 10 ms until then, and the AtomicReferences carry both values between
        // the two threads.
        AtomicReference<Boolean> free = new AtomicReference<>(true);
        AtomicReference<Long> count = new AtomicReference<>(0L);

        try {
            // run the count on the database thread and wait for it
            App.db().handler().post(() -> {
                // Locks on the Database instance, so the count waits for any other code holding
                // that monitor.
                synchronized (this.database) {
                    count.set(DatabaseUtils.longForQuery(database.getReadableDatabase(), queryStr, null));
                }
                free.set(false);
            });

            // Must not be called on the database handler thread, since the posted task could not
            // run while this loop waits.
            while (free.get()) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // On interrupt the wait ends early and the returned size may still be the initial 0.
            Timber.e(e);
        }
        size = count.get().intValue();

        return size;
    }

    /**
     * Looks up the row id by URL, course code and section number; returns 0 when no row matches,
     * which update and delete treat as never saved.
     */
    public long getId(DocReqData completeDownloadRequest) {
        long id = 0;
        String queryStr = SQLiteQueryBuilder
                .select(BaseColumns._ID)
                .from(TABLE)
                .where(eq(DOWNLOAD_URL, completeDownloadRequest.downloadUrl))
                .and(eq(CRS_CODE, completeDownloadRequest.crsCode))
                .and(eq(SEC_NO, completeDownloadRequest.secNo))
                .build();
        Cursor cursor = rawQuery(queryStr);
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        }
        cursor.close();

        return id;
    }

    public boolean insert(DocReqData docReqData) {
        boolean result = false;

        try {
            // A positive row id is written back into docReqData.id so a later update or delete can
            // find the row; any other result leaves the object unchanged and returns false.
            long insertId = insert(TABLE, getValues(docReqData));
            if (insertId > 0) {
                docReqData.id = insertId;
                result = true;
            }
        } catch (SQLException e) {
            Timber.e(e);
        }

        return result;
    }

    public boolean update(DocReqData docReqData) {
        boolean result = false;

        // An object without a positive id was never inserted, so nothing is sent to the database
        // and false is returned.
        if (docReqData.id > 0) {
            try {
                result = updateById(TABLE, getValues(docReqData));
            } catch (SQLException e) {
                Timber.e(e);
            }
        }

        return result;
    }

    public boolean delete(DocReqData docReqData) {
        boolean result = false;

        // As in update, only rows with a positive id are deleted; otherwise false is returned
        // without a query.
        if (docReqData.id > 0) {
            try {
                result = deleteById(TABLE, docReqData.id);
            } catch (SQLException e) {
                Timber.e(e);
            }
        }

        return result;
    }

    /**
     * Reads each column by name, so any query that selects all ten columns works whatever their
     * order; a column missing from the query makes getColumnIndex return -1 and the read throw,
     * which the callers below log.
     */
    private static DocReqData getObject(Cursor cursor) {
        DocReqData it = new DocReqData();
        it.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        it.crsCode = cursor.getString(cursor.getColumnIndex(CRS_CODE));
        it.secNo = cursor.getInt(cursor.getColumnIndex(SEC_NO));
        it.crsName = cursor.getString(cursor.getColumnIndex(CRS_NAME));
        it.secName = cursor.getString(cursor.getColumnIndex(SEC_NAME));
        it.docTitle = cursor.getString(cursor.getColumnIndex(DOCUMENT_TITLE));
        it.downloadUrl = cursor.getString(cursor.getColumnIndex(DOWNLOAD_URL));
        it.downloadQueueId = cursor.getLong(cursor.getColumnIndex(DOWNLOAD_QUEUE_ID));
        it.downloadStatus = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATUS));
        it.downloadId = cursor.getLong(cursor.getColumnIndex(DOWNLOAD_ID));
        return it;
    }

    /**
     * Starts from before the first row, so a fresh cursor is read from its beginning; the cursor
     * is closed even when mapping fails.
     */
    private static List<DocReqData> getItems(Cursor cursor) {
        ArrayList<DocReqData> list = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                list.add(getObject(cursor));
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * Maps only the first row and ignores the rest; returns null for an empty cursor or a mapping
     * error.
     */
    private static DocReqData getItem(Cursor cursor) {
        DocReqData obj = null;
        try {
            if (cursor.moveToFirst()) {
                obj = getObject(cursor);
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            cursor.close();
        }

        return obj;
    }

    /**
     * The id is put only when positive, so inserting a new object lets SQLite assign it. The 9 is
     * an initial size hint; the map grows to hold all ten values.
     */
    private static ContentValues getValues(DocReqData docReqData) {
        ContentValues values = new ContentValues(9);
        if (docReqData.id > 0) values.put(BaseColumns._ID, docReqData.id);
        values.put(CRS_CODE, docReqData.crsCode);
        values.put(SEC_NO, docReqData.secNo);
        values.put(CRS_NAME, docReqData.crsName);
        values.put(SEC_NAME, docReqData.secName);
        values.put(DOCUMENT_TITLE, docReqData.docTitle);
        values.put(DOWNLOAD_URL, docReqData.downloadUrl);
        values.put(DOWNLOAD_QUEUE_ID, docReqData.downloadQueueId);
        values.put(DOWNLOAD_STATUS, docReqData.downloadStatus);
        values.put(DOWNLOAD_ID, docReqData.downloadId);
        return values;
    }

    /**
     * Builds the CREATE TABLE statement with an autoincrement integer key, seven NOT NULL columns
     * and nullable status and download id columns, and logs it at verbose level.
     */
    private static String queryCreate() {

        Column _id = new Column(BaseColumns._ID, INTEGER, PRIMARY_KEY_AUTO_INCREMENT);
        Column crs_code = new Column(CRS_CODE, TEXT, NOT_NULL);
        Column sec_no = new Column(SEC_NO, INTEGER, NOT_NULL);
        Column crs_name = new Column(CRS_NAME, TEXT, NOT_NULL);
        Column sec_name = new Column(SEC_NAME, TEXT, NOT_NULL);
        Column doc_title = new Column(DOCUMENT_TITLE, TEXT, NOT_NULL);
        Column file_url = new Column(DOWNLOAD_URL, TEXT, NOT_NULL);
        Column apk_queue_id = new Column(DOWNLOAD_QUEUE_ID, INTEGER, NOT_NULL);
        Column apk_status = new Column(DOWNLOAD_STATUS, INTEGER);
        Column apk_id = new Column(DOWNLOAD_ID, INTEGER);


        String createStmt = SQLiteQueryBuilder.create().table(TABLE)
                .column(_id).column(crs_code).column(sec_no).column(crs_name).column(sec_name).column(doc_title)
                .column(file_url).column(apk_queue_id).column(apk_status).column(apk_id)
                .toString();

        Timber.v(createStmt);

        return createStmt;
    }

    /**
     * Called from DbHelper.onCreate when the database is first created.
     */
    static void onCreate(SQLiteDatabase db) {
        db.execSQL(queryCreate());
    }
}
