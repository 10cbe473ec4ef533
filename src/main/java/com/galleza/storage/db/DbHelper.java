/*
 * Opens the app's app.db SQLite file at schema version 2 and builds or migrates its tables by
 * delegating to the static schema methods of the table classes. A fresh install runs creation for
 * each of the four tables; an upgrade from version 1 runs only the section table's version 2 step.
 * Two static helpers copy the database file byte for byte between the app's database path and a
 * given directory, logging any I/O error and reporting success as a boolean.
 */
package com.galleza.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galleza.App;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

@SuppressWarnings({"WeakerAccess", "unused"})
public class DbHelper extends SQLiteOpenHelper {

    private static final int VERSION1 = 1;
    private static final int VERSION2 = 2;

    // Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, so each new version
    // needs a matching branch there.
    private static final int DATABASE_VERSION = VERSION2;
    private static final String DATABASE_NAME = "app.db";

    DbHelper() {
        // Uses the application context from App.i() and no cursor factory.
        super(App.i(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LectureList.onCreate(db);
        SectionList.onCreate(db);
        DocumentsList.onCreate(db);
        StudyRate.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Testing oldVersion <= VERSION1 gives any database older than version 2 the version 2
        // section change; new installs get the full schema from onCreate instead.
        if (oldVersion <= VERSION1) {
            SectionList.onUpgradeV2(db);
        }
    }

    // Copies the live database file to path_backup_directory/app.db in 1024-byte chunks,
    // overwriting any file already there.
    static boolean backupDataBase(Context context, String path_backup_directory) {

        String db_file_path = context.getDatabasePath(DATABASE_NAME).getPath();
        String backup_file_path = path_backup_directory + "/" + DATABASE_NAME;


        InputStream input_file = null;
        OutputStream output_file = null;

        try {
            input_file = new FileInputStream(db_file_path);
            output_file = new FileOutputStream(backup_file_path);

            byte[] buffer = new byte[1024];

            int length;
            // The loop ends when read returns -1 at end of file.
            while ((length = input_file.read(buffer)) > 0) {
                output_file.write(buffer, 0, length);
            }

            // a failure while closing after a complete copy still counts as success
            try {
                output_file.flush();
                output_file.close();
                input_file.close();
            } catch (IOException e) {
                Timber.e(e);
            }

            return true;
        } catch (IOException e) {
            Timber.e(e);
        } finally {
            // Also runs after the return true; flush and close on file streams that are already
            // closed do nothing, while on the error path this block is what releases the streams.
            try {
                if (output_file != null) {
                    output_file.flush();
                    output_file.close();
                }
                if (input_file != null) {
                    input_file.close();
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        return false;
    }

    // Mirror of backupDataBase: overwrites the live database file with
    // path_backup_directory/app.db. The backup is opened first, so if it is missing the exception
    // comes before the live file is opened and that file is left as it was.
    static boolean restoreDataBase(Context context, String path_backup_directory) {

        String db_file_path = context.getDatabasePath(DATABASE_NAME).getPath();
        String backup_file_path = path_backup_directory + "/" + DATABASE_NAME;


        InputStream input_file = null;
        OutputStream output_file = null;

        try {
            input_file = new FileInputStream(backup_file_path);
            output_file = new FileOutputStream(db_file_path);

            byte[] buffer = new byte[1024];

            int length;
            while ((length = input_file.read(buffer)) > 0) {
                output_file.write(buffer, 0, length);
            }

            // a failure while closing after a complete copy still counts as success
            try {
                output_file.flush();
                output_file.close();
                input_file.close();
            } catch (IOException e) {
                Timber.e(e);
            }

            return true;
        } catch (IOException e) {
            Timber.e(e);
        } finally {
            try {
                if (output_file != null) {
                    output_file.flush();
                    output_file.close();
                }
                if (input_file != null) {
                    input_file.close();
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        return false;
    }
}
