/*
 * Second one-time migration, for stored versions 1 to 28: a decoder mode of 5 is changed to 4, and
 * then 29 is recorded.
 */
package com.galleza.data.compatibility;

import com.galleza.storage.pref.P;

import timber.log.Timber;

class Version29Updater {
    private static final int UPDATER_VERSION = 29;

    private static void update() {
        // AppUpdater runs this after the version 26 step, so an old install storing mode 3 goes to
        // 5 there and then to 4 here.
        if (P.player().getDecoderMode() == 5) P.player().putDecoderMode(4);
    }

    static void safeUpdate() {
        try {
            int newVersion = AppUpdater.getAppVersion();
            int oldVersion = P.settings().getAppVersion();
            if (oldVersion > 0 && oldVersion < UPDATER_VERSION && newVersion <= UPDATER_VERSION) {
                update();
                P.settings().putAppVersion(UPDATER_VERSION);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
