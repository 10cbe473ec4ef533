// Stand-in for com.framgia.android.emulator.EmulatorDetector (android-emulator-detector), which
// no served Maven repository provides. Only with(Context).setDebug(boolean).detect(listener), the
// form SplashActivity uses, is provided. It decides from the device's Build properties with the
// player library's rule (Lib.checkVirtual) and answers at once on the calling thread.
package com.framgia.android.emulator;

import android.content.Context;

import kr.ixtevio.lib.zoneplayer.util.Lib;

public final class EmulatorDetector {

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private EmulatorDetector() {
    }

    public static EmulatorDetector with(Context context) {
        return new EmulatorDetector();
    }

    /** Accepted for the caller's sake; this stand-in logs nothing. */
    public EmulatorDetector setDebug(boolean debug) {
        return this;
    }

    public void detect(OnEmulatorDetectorListener listener) {
        listener.onResult(!Lib.checkVirtual());
    }
}
