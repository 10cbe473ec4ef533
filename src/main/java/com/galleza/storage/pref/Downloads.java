/*
 * Tracks a download queue in the downloads preferences file as three integers: total size, current
 * position, and a status drawn from four ordered constants. Every public method that writes
 * commits before returning, so each change is persisted at once.
 */
package com.galleza.storage.pref;

import android.content.SharedPreferences;

public final class Downloads {
    /**
     * The order matters: isQueued, here and in DocDownloads, treats any status below PAUSED as
     * queued.
     */
    static final int NORMAL = 0;
    static final int QUEUED = 1;
    static final int PAUSED = 2;
    static final int STOPPED = 3;

    private SharedPreferences pref = null;
    private SharedPreferences.Editor editor = null;

    public int queueSize() {
        return getPref().getInt("qSize", 0);
    }

    private void setQueueSize(int value) {
        getEditor().putInt("qSize", value);
        getEditor().commit();
    }

    public void queueSizeAdd(int value) {
        // Read-modify-write of the stored size: with qSize 3, queueSizeAdd(2) stores 5 and a
        // following queueSizeReduce(4) stores 1. No lower bound is applied, so a larger reduction
        // stores a negative size.
        setQueueSize(queueSize() + value);
    }

    public void queueSizeReduce(int value) {
        setQueueSize(queueSize() - value);
    }

    public int queuePosition() {
        return getPref().getInt("qPos", 0);
    }

    public void queuePositionNext() {
        final int queuePosition = queuePosition();
        getEditor().putInt("qPos", queuePosition + 1);
        getEditor().commit();
    }

    public void queuePositionReset() {
        getEditor().putInt("qPos", 0);
        getEditor().commit();
    }

    public void stoppedByUser() {
        getEditor().putInt("status", STOPPED);
        getEditor().commit();
    }

    public void pausedByUser() {
        getEditor().putInt("status", PAUSED);
        getEditor().commit();
    }

    public void queuedByUser() {
        getEditor().putInt("status", QUEUED);
        getEditor().commit();
    }

    public void queueReset() {
        // All three values go into one commit, so status, position and size reset together.
        getEditor().putInt("status", NORMAL);
        getEditor().putInt("qPos", 0);
        getEditor().putInt("qSize", 0);

        getEditor().commit();
    }

    public boolean isQueued() {
        return queueStatus() < PAUSED;
    }

    public int queueStatus() {
        return getPref().getInt("status", NORMAL);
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
        return "downloads";
    }
}
