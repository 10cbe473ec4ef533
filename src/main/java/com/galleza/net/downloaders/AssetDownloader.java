/*
 * Downloads one file from a URL into a named external folder and writes a companion "<name>.cache"
 * marker holding the download time in milliseconds. The static download method derives the
 * destination from the URL's last segment and starts the task. onPreCall records whether the
 * folder exists. call deletes any previous file and marker, fetches, then writes the marker; on
 * any failure it deletes both again and returns null, otherwise it returns the inherited file.
 */
package com.galleza.net.downloaders;

import com.galleza.tasks.NetFileTask;
import com.galleza.utils.IOUtils;
import com.galleza.utils.PathUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import timber.log.Timber;

public class AssetDownloader extends NetFileTask {
    /**
     * execute() starts the task right away; the returned instance is the caller's handle to it.
     */
    public static AssetDownloader download(String url, String dirName) {
        String fileName = PathUtils.getLastBitFromUrl(url);
        File dest = PathUtils.getExternalFile(dirName, fileName, false);

        AssetDownloader asset = new AssetDownloader(url, dest, dirName);
        asset.execute();
        return asset;
    }

    private final String mFolderName;
    private final File mRoot;
    /**
     * Set in onPreCall from the root's presence, then overwritten by the fetch and marker steps;
     * when false, call returns null.
     */
    private boolean mResult;

    protected AssetDownloader(String url, File dest, String dirName) {
        super(url, dest);
        this.mFolderName = dirName;
        this.mRoot = PathUtils.getExternalDirectory(dirName);
    }

    @Override
    public void onPreCall() {
        super.onPreCall();
        mResult = mRoot != null;
    }

    @Override
    public File call() {
        if (mResult) {
            BufferedWriter fw = null;

            String fileName = PathUtils.getLastBitFromUrl(requestUrl);
            String cacheName = fileName + ".cache";

            // The old file and marker are removed first, so a failed fetch never leaves a stale
            // payload paired with an old marker.
            removeFiles(fileName, cacheName);

            try {
                File dest = PathUtils.getExternalFile(mFolderName, fileName, false);

                mResult = super.httpRequestGet(dest, requestUrl);

                if (!mResult) {
                    removeFiles(fileName, cacheName);
                    return null;
                }

                // The marker is written only after the payload is in place, so its presence
                // implies a complete download.
                dest = PathUtils.getExternalFile(mFolderName, cacheName, true);
                fw = new BufferedWriter(new FileWriter(dest));

                String format = String.valueOf(System.currentTimeMillis());
                fw.write(format, 0, format.length());
                fw.flush();
            } catch (Exception e) {
                Timber.e(e);
                mResult = false;
            } finally {
                IOUtils.safeClose(fw);
            }

            if (!mResult) {
                removeFiles(fileName, cacheName);
                return null;
            }
        }

        // When the root was missing, this returns null without touching disk.
        return mResult ? file : null;
    }

    /**
     * Deletes both names under the root; the delete results are ignored, so missing files are not
     * an error.
     */
    private void removeFiles(String fileName, String cacheName) {
        File fbFile = new File(mRoot, fileName);
        fbFile.delete();

        File fbCacheFile = new File(mRoot, cacheName);
        fbCacheFile.delete();
    }
}
