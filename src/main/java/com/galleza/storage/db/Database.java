/*
 * Keeps one lazily created instance that owns the SQLite helper, cached readable and writable
 * connections, the four table objects and a Handler on its own background thread for database
 * work. Table objects are built on first request with this instance, and they reach the
 * connections through the package-private getters, which reopen a connection whenever it is null
 * or closed. close() releases both connections and the helper but keeps the handler and table
 * objects, so later calls reopen lazily. Backup and restore copy the database file to or from a
 * directory through DbHelper.
 */
package com.galleza.storage.db;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.galleza.App;
import com.galleza.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import timber.log.Timber;

/**
 * Database
 * Class to hold references to the database objects and to a handler
 * running on a dedicated thread for database work.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class Database {

    // Single shared instance, created on the first call to i(); close() leaves it in place, so the
    // same instance and thread live on.
    private static Database db;

    // Cached connections; each getter below replaces its connection when it is null or has been
    // closed.
    private SQLiteDatabase dbReadable, dbWritable;
    private DbHelper dbHelper;

    private LectureList lectureList;
    private SectionList sectionList;
    private DocumentsList documentsList;
    private StudyRate studyRate;

    private Handler dbHandler;

    // The handler field is null in every new instance, so each construction starts one thread
    // named dbHandler whose looper runs work posted to handler().
    private Database() {
        if (dbHandler == null) {
            HandlerThread handlerThread = new HandlerThread("dbHandler");
            handlerThread.start();
            dbHandler = new Handler(handlerThread.getLooper());
        }
    }

    public static Database i() {
        if (db == null) {
            db = new Database();

        }
        return db;
    }

    public Handler handler() {
        return dbHandler;
    }

    private DbHelper dbHelper() {
        if (dbHelper == null) {
            dbHelper = new DbHelper();
        }
        return dbHelper;
    }

    // Closes the writable connection, then the readable one, then the helper, and nulls each so
    // the lazy getters reopen them on next use; does nothing if i() was never called.
    public static void close() {
        if (db == null) {
            return;
        }
        if (db.dbWritable != null && db.dbWritable.isOpen()) {
            db.dbWritable.close();
            db.dbWritable = null;
        }
        if (db.dbReadable != null && db.dbReadable.isOpen()) {
            db.dbReadable.close();
            db.dbReadable = null;
        }
        if (db.dbHelper != null) {
            db.dbHelper.close();
            db.dbHelper = null;
        }
    }

    public LectureList lectureList() {
        if (lectureList == null) {
            lectureList = new LectureList(this);
        }
        return lectureList;
    }

    public SectionList sectionList() {
        if (sectionList == null) {
            sectionList = new SectionList(this);
        }
        return sectionList;
    }

    public DocumentsList documentsList() {
        if (documentsList == null) {
            documentsList = new DocumentsList(this);
        }
        return documentsList;
    }

    public StudyRate studyRate() {
        if (studyRate == null) {
            studyRate = new StudyRate(this);
        }
        return studyRate;
    }

    // All three transaction calls go through the writable connection, so begin,
    // setTransactionSuccessful and end must be called in that order on the same thread, as
    // SQLiteDatabase requires.
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    SQLiteDatabase getReadableDatabase() {
        if (dbReadable == null || !dbReadable.isOpen()) {
            dbReadable = dbHelper().getReadableDatabase();
        }
        return dbReadable;
    }

    SQLiteDatabase getWritableDatabase() {
        if (dbWritable == null || !dbWritable.isOpen()) {
            dbWritable = dbHelper().getWritableDatabase();
        }
        return dbWritable;
    }

    // Backs up into a Backup folder under the external storage path, creating it first; returns
    // false if the folder neither exists nor can be made.
    public static boolean backup() {
        File path = new File(PathUtils.getExternalStoragePath(), "Backup");
        if (path.exists() || path.mkdirs()) {
            return DbHelper.backupDataBase(App.i(), path.getAbsolutePath());
        }
        return false;
    }

    // Unlike backup(), this does not create the folder; a missing backup file makes the copy fail
    // and return false.
    public static boolean restore() {
        File path = new File(PathUtils.getExternalStoragePath(), "Backup");
        return DbHelper.restoreDataBase(App.i(), path.getAbsolutePath());
    }

    // After a successful copy, runs a shell broadcast of MEDIA_MOUNTED for the directory, waits
    // for the process and closes its streams; errors in that step are only logged and do not
    // change the returned result.
    public static boolean backupDataBase(File dir) {
        boolean result = DbHelper.backupDataBase(App.i(), dir.getAbsolutePath());
        if (result) {
            try {
                Process process = Runtime.getRuntime().exec(String.format(Locale.ENGLISH, "am broadcast -a android.intent.action.MEDIA_MOUNTED -d file://%s", dir));
                try {
                    process.getOutputStream().close();
                    process.waitFor();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code up the stack can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                } finally {
                    process.getInputStream().close();
                    process.getErrorStream().close();
                    process.destroy();
                }

            } catch (IOException e) {
                Timber.e(e);
            }
        }
        return result;
    }

    public static boolean restoreDataBase(File dir) {
        return DbHelper.restoreDataBase(App.i(), dir.getAbsolutePath());
    }
}
