/*
 * One-time migration for installs whose stored app version is between 1 and 25. It rewrites the
 * player's stored decoder mode through a fixed table, then records 26 so the step does not repeat.
 * An exception is logged with Timber and the version is left unchanged, so a failed step is tried
 * again on the next call.
 */
package com.galleza.data.compatibility;

import com.galleza.storage.pref.P;

import timber.log.Timber;

class Version26Updater {
    private static final int UPDATER_VERSION = 26;

    private static void update() {
        int oldDecoderMode = P.player().getDecoderMode();
        // Values outside 0 to 4 end up as this default. Example: a stored 1 becomes 0, and a
        // stored 3 becomes 5.
        int newDecoderMode = 5;
        switch (oldDecoderMode) {
            case 0:
                newDecoderMode = 2;
                break;
            case 1:
                newDecoderMode = 0;
                break;
            case 2:
                newDecoderMode = 1;
                break;
            case 3:
                newDecoderMode = 5;
                break;
            case 4:
                newDecoderMode = 3;
                break;
            default:
                break;
        }
        P.player().putDecoderMode(newDecoderMode);
    }

    static void safeUpdate() {
        try {
            int newVersion = AppUpdater.getAppVersion();
            int oldVersion = P.settings().getAppVersion();
            // AppUpdater.getAppVersion returns 1, so the last test passes. A stored version of 0
            // or less skips the step.
            if (oldVersion > 0 && oldVersion < UPDATER_VERSION && newVersion <= UPDATER_VERSION) {
                update();
                P.settings().putAppVersion(UPDATER_VERSION);
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }
}
