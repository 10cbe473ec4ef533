package com.galleza.utils;

import android.content.ContentResolver;

import com.galleza.App;
import com.galleza.data.CachedDocumentFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import timber.log.Timber;

/**
 * Zip archives among the lecture documents. Entries are extracted flat into the archive's
 * lecture folder, each under the name PathUtils.getDownloadFile makes of its entry name (path
 * separators become '_'), so looking an entry name up there finds its file.
 */
public final class ZipUtils {

    private ZipUtils() {
    }

    /**
     * Extracts every file entry, overwriting files left by an earlier extraction. True when at
     * least one file was written; false for an archive with no file entries (or not a zip),
     * or one not inside a course/lecture folder.
     */
    public static boolean extract(CachedDocumentFile zip) throws IOException {
        CachedDocumentFile lectureDir = zip.getParentFile();
        CachedDocumentFile courseDir = lectureDir != null ? lectureDir.getParentFile() : null;
        if (courseDir == null) {
            return false;
        }
        ContentResolver resolver = App.i().getContentResolver();
        int extracted = 0;
        try (ZipInputStream in = new ZipInputStream(
                new BufferedInputStream(resolver.openInputStream(zip.getUri())))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                CachedDocumentFile target = PathUtils.getDownloadFile(courseDir.getName(),
                        lectureDir.getName(), entry.getName(), true);
                if (target == null) {
                    return false;
                }
                // "wt" truncates a file left by an earlier extraction
                try (OutputStream out = resolver.openOutputStream(target.getUri(), "wt")) {
                    IOUtils.copyStream(in, out, null);
                }
                target.invalidate();
                extracted++;
            }
        }
        return extracted > 0;
    }

    /**
     * Names of the file entries, in archive order, e.g. {"a.pdf", "dir/b.hwp"}. Never null: an
     * unreadable archive gives the names read before the failure (often none).
     */
    public static String[] getFiles(CachedDocumentFile zip) {
        ArrayList<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(
                App.i().getContentResolver().openInputStream(zip.getUri())))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return names.toArray(new String[0]);
    }
}
