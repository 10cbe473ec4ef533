/*
 * Holds the chosen document tree URI, plus the queue position and status for document downloads,
 * in the doc_downloads preferences file, and caches the resolved root folder. Status values come
 * from the Downloads constants, so both classes share one ordering of states.
 */
package com.galleza.storage.pref;

import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.galleza.App;
import com.galleza.data.CachedDocumentFile;

public final class DocDownloads {
    private @Nullable CachedDocumentFile docRoot;
    private SharedPreferences pref = null;
    private SharedPreferences.Editor editor = null;

    @Nullable
    public CachedDocumentFile getDocRoot() {
        if (docRoot != null) {
            return docRoot;
        }

        DocumentFile root = null;
        final String treeUri = getPref().getString("docTreeUri", "");
        if (treeUri.length() > 0) {
            root = DocumentFile.fromTreeUri(App.i(), Uri.parse(treeUri));
        }
        if (root != null) {
            docRoot = new CachedDocumentFile(null, root);
        }

        return docRoot;
    }

    public void setTreeUri(Uri uri) {
        getEditor().putString("docTreeUri", uri.toString());
        getEditor().commit();
        // Clearing the cache makes the next getDocRoot resolve the new URI instead of returning
        // the old folder.
        docRoot = null;
    }

    public int queuePosition() {
        return getPref().getInt("queuePosition", 0);
    }

    public void queuePositionNext() {
        final int queuePosition = queuePosition();
        getEditor().putInt("queuePosition", queuePosition + 1);
        getEditor().commit();
    }

    public void queuePositionReset() {
        getEditor().putInt("queuePosition", 0);
        getEditor().commit();
    }

    public void stoppedByUser() {
        getEditor().putInt("status", Downloads.STOPPED);
        getEditor().commit();
    }

    public void pausedByUser() {
        getEditor().putInt("status", Downloads.PAUSED);
        getEditor().commit();
    }

    public void queuedByUser() {
        getEditor().putInt("status", Downloads.QUEUED);
        getEditor().commit();
    }

    public boolean isQueued() {
        // Relies on constant order: NORMAL (0) and QUEUED (1) count as queued, while PAUSED (2)
        // and STOPPED (3) do not; with no stored status the default NORMAL gives true.
        return queueStatus() < Downloads.PAUSED;
    }

    public int queueStatus() {
        return getPref().getInt("status", Downloads.NORMAL);
    }

    private SharedPreferences.Editor getEditor() {
        if (editor == null)
            editor = P.getPref(prefFileName()).edit();
        return editor;
    }

    private SharedPreferences getPref() {
        if (pref == null)
            pref = P.getPref(prefFileName());
        return pref;
    }

    private String prefFileName() {
        return "doc_downloads";
    }
}
