/*
 * Deletes the notification channel with id notify_channel_download on Android 8.0 and later, then
 * records version 30.
 */
package com.galleza.data.compatibility;

import android.os.Build;

import com.galleza.App;
import com.galleza.storage.pref.P;
import com.galleza.utils.NotifyChannels;

import timber.log.Timber;

class Version30Updater {
    private static final int UPDATER_VERSION = 30;

    private static void update() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotifyChannels.delete(App.i(), "notify_channel_download");
        }
    }

    static void safeUpdate() {
        try {
            int oldVersion = P.settings().getAppVersion();
            // Unlike the earlier steps, this check has no lower bound, so any stored version below
            // 30, including 0, runs the step.
            if (oldVersion < UPDATER_VERSION) {
                update();
                P.settings().putAppVersion(UPDATER_VERSION);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
