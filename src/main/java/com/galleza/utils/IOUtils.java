/*
 * Utility routines for storage sizes, file and directory housekeeping, and stream copying.
 * copyFile opens both files and hands them to copyStream, which reads in fixed-size chunks and
 * asks an optional CopyListener, through shouldStopLoading, whether to go on after each chunk.
 * ensureDir calls ensureFile so that each directory made here also gets an empty ".nomedia"
 * marker, which keeps the media scanner out of it. The storage methods read a StatFs snapshot for
 * the given path.
 */
package com.galleza.utils;

import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import okio.ByteString;

import timber.log.Timber;

public final class IOUtils {

    /**
     * Default copy chunk of 32768 bytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 32;
    /**
     * Progress percentage at or above which a listener's request to stop is ignored and the copy
     * runs to the end.
     */
    public static final int CONTINUE_LOADING_PERCENTAGE = 75;

    public static long totalMemory(String path) {
        long total;
        StatFs stat = new StatFs(path);
        // Before API 18 only the int block getters exist; casting each to long before multiplying
        // keeps the product from overflowing int on large volumes.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            total = ((long) stat.getBlockCount() * (long) stat.getBlockSize());
        } else {
            total = stat.getBlockCountLong() * stat.getBlockSizeLong();
        }
        return total;
    }

    public static long freeMemory(String path) {
        long free;
        StatFs stat = new StatFs(path);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            free = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
        } else {
            free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        }
        return free;
    }

    public static long busyMemory(String path) {
        // Takes two separate snapshots, so the result can drift if the volume changes between the
        // calls.
        return totalMemory(path) - freeMemory(path);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit are printed as plain bytes, which also keeps exp at least 1 for
        // the prefix lookup below.
        if (bytes < unit) return bytes + " B";
        // Example: 1536 with si false gives exp 1, prefix "Ki" and "1.5 KiB"; 1500 with si true
        // gives "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static boolean copyFile(File source, File target, boolean replaceExisting)
            throws IOException {
        // Returns false without touching anything when the source is missing, or when the target
        // exists and replaceExisting is false.
        if (source.exists() && (replaceExisting || !target.exists())) {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    return IOUtils.copyStream(in, out, null);
                } finally {
                    // Closing the output directly lets a failed final write surface as an
                    // IOException, while the input is closed quietly below.
                    out.close();
                }
            } finally {
                safeClose(in);
            }
        }
        return false;
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    public static File ensureDir(String path) {
        return ensureDir(new File(path));
    }

    public static File ensureDir(File dir) {
        if (dir.exists() || dir.mkdirs()) {
            // Runs even if the directory already existed, so older directories also get the
            // marker.
            IOUtils.ensureFile(new File(dir, ".nomedia"), false);
        }
        return dir;
    }

    public static boolean ensureFile(File file, boolean resetIfExists) {
        if (resetIfExists) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        if (file.exists()) {
            return true;
        }
        try {
            return file.createNewFile() && file.isFile();
        } catch (IOException e) {
            Timber.e(e);
        }
        return false;
    }

    public static File getCacheFile(String input, int counter) {
        // The name is the MD5 hex of the UTF-8 input plus the counter, as in "<hash>.2", so the
        // same input and counter always map to the same file.
        String hash = ByteString.encodeUtf8(input).md5().hex();
        String name = String.format(Locale.ENGLISH, "%s.%d", hash, counter);
        return new File(PathUtils.getCacheDirPath(), name);
    }

    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean deleted = true;
        if (fileOrDirectory.isDirectory()) {
            // Children go first because a directory can only be deleted once it is empty; &= keeps
            // deleting after a failure but reports false.
            for (File child : fileOrDirectory.listFiles()) {
                deleted &= deleteRecursive(child);
            }
        }
        deleted &= fileOrDirectory.delete();
        return deleted;
    }

    public static boolean clearFolderRecursive(File folder) {
        // Returns false for a non-directory or an empty folder; otherwise deletes the folder
        // itself and recreates it empty.
        if (folder.isDirectory() && folder.listFiles().length > 0 && deleteRecursive(folder)) {
            return folder.mkdirs();
        }
        return false;
    }

    public static boolean copyStream(InputStream src, OutputStream dest, CopyListener listener)
            throws IOException {
        return IOUtils.copyStream(src, dest, listener, IOUtils.DEFAULT_BUFFER_SIZE);
    }

    public static boolean copyStream(InputStream src, OutputStream dest, CopyListener listener,
                                     int bufferSize) throws IOException {
        // available() is only the stream's estimate of bytes readable without blocking, used here
        // as the progress total.
        int available = src.available();
        byte[] buffer = new byte[bufferSize];
        int n = 0;
        int count = 0;

        // check before copy
        if (shouldStopLoading(listener, count, available)) {
            return false;
        }

        while (-1 != (n = src.read(buffer, 0, buffer.length))) {
            dest.write(buffer, 0, n);
            count += n;

            if (shouldStopLoading(listener, count, available)) {
                return false;
            }
        }

        // Flushing happens only after a complete copy; a stopped copy returns false without
        // flushing.
        dest.flush();
        return true;
    }

    private static boolean shouldStopLoading(CopyListener listener, int count, int available) {
        // Stops only when a listener exists, refuses, and progress is under 75%. With available
        // 1000, a refusal at count 500 (50%) stops the copy, while one at 800 (80%) is ignored.
        // With available 0 the ratio is NaN or infinity, so the copy never stops early.
        return listener != null && !listener.onBytesCopied(count, available)
                && ((double) count * 100 / (double) available) < CONTINUE_LOADING_PERCENTAGE;
    }

    public interface CopyListener {
        /**
         * Return true to continue; false asks to stop, which is honored only below
         * CONTINUE_LOADING_PERCENTAGE.
         */
        boolean onBytesCopied(int current, int max);
    }
}
