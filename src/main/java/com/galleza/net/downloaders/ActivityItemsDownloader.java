/*
 * Downloads a configuration XML into a per-folder external directory, parses it into activity
 * items, then fetches each item's image into that same directory, and finally writes a timestamp
 * marker file. onPreCall clears the folder when the directory is available, call does the network
 * and file work, and onPostCall clears the folder again if anything failed. mResult carries the
 * outcome from onPreCall through call into onPostCall, so the three must run in that order.
 */
package com.galleza.net.downloaders;

import com.galleza.data.ActivityItem;
import com.galleza.data.parsers.ActivityItemsXmlParser;
import com.galleza.tasks.NetworkTask;
import com.galleza.utils.IOUtils;
import com.galleza.utils.PathUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import timber.log.Timber;

public class ActivityItemsDownloader extends NetworkTask {
    private final String mFolderName;
    private final File mRoot;
    private final String url;
    /**
     * False when the root directory is missing or any step in call failed; onPostCall reads it to
     * decide whether to wipe the folder.
     */
    private boolean mResult;

    public ActivityItemsDownloader(String folderName, String url) {
        super();
        this.url = url;
        this.mFolderName = folderName;
        this.mRoot = PathUtils.getExternalDirectory(folderName);
    }

    @Override public void onPreCall() {
        super.onPreCall();
        // A null root means the external directory is unavailable; call then skips all work and
        // returns false.
        mResult = mRoot != null;
        if (mResult) {
            removeFiles();
        }
    }

    @Override public Boolean call() {
        BufferedWriter fw = null;

        if (mResult) {
            try {

                File dest = PathUtils.getExternalFile(mFolderName, ".conf", false);

                mResult = super.downloadFile(url, dest);

                if (!mResult) return false;

                ActivityItemsXmlParser parser = new ActivityItemsXmlParser();

                List<ActivityItem> xmlItems = parser.parse(dest);

                // The loop also stops as soon as the task is cancelled; null entries from the
                // parser are skipped.
                for (int i = 0; i < xmlItems.size() && !isCancelled(); i++) {
                    ActivityItem xmlItem = xmlItems.get(i);

                    if (xmlItem == null) {
                        continue;
                    }

                    URL xmlThumbURL = xmlItem.getImageURL();
                    String xmlThumbUri = xmlItem.getImageName();

                    // The image name comes from the downloaded XML, so the resolved path is
                    // checked below; a name whose canonical path leaves the folder is logged and
                    // skipped rather than written.
                    File dest2 = new File(mRoot, xmlThumbUri);

                    if (!isInsideRoot(dest2)) {
                        Timber.w("Skipping image outside of %s: %s", mFolderName, xmlThumbUri);
                        continue;
                    }

                    // Counts download tries: a first failure sees 1 < 3, sleeps and becomes 2; a
                    // second sees 2 < 3 and sleeps again; a third sees 3 < 3 false and throws,
                    // which the catch below turns into mResult = false. That gives three tries
                    // with two 1-second pauses.
                    int attempts = 1;

                    // retry attempts
                    while (!super.downloadFile(xmlThumbURL, dest2, i, 1)) {

                        if (isCancelled()) {
                            return null;
                        } else if (attempts++ < 3) {
                            Thread.sleep(1000);
                        } else {
                            throw new SocketTimeoutException();
                        }
                    }
                }

                // Cancellation after the loop is treated as failure so onPostCall removes the
                // partly filled folder.
                if (isCancelled()) {
                    mResult = false;
                    return false;
                }

                // The marker is written only after the XML and every image succeeded; it holds the
                // current epoch time in milliseconds as decimal text.
                dest = PathUtils.getExternalFile(mFolderName, ".cache", true);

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
        }

        // Even when every step succeeded, a cancellation arriving at the end still yields false.
        return mResult && !isCancelled();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * separator is appended so a root "/x/img" does not accept "/x/img2/a". The root path itself
     * also fails the check.
     */
    private boolean isInsideRoot(File file) throws IOException {
        String rootPath = mRoot.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator);
    }

    @Override public void onPostCall(Boolean result) {
        // Cleanup runs only on failure; a successful run keeps the downloaded files.
        if (!mResult) {
            removeFiles();
        }
        super.onPostCall(result);
    }

    /**
     * Deletes only the direct children of the folder under external storage, keeping any entry
     * whose name contains ".nomedia"; File.delete leaves non-empty subdirectories in place, and
     * its result is ignored.
     */
    public void removeFiles() {
        File fbDir = new File(PathUtils.getExternalStoragePath(), mFolderName);
        File[] files = fbDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.exists()) {
                    if (!file.getName().contains(".nomedia")) {
                        file.delete();
                    }
                }
            }
        }
    }
}
