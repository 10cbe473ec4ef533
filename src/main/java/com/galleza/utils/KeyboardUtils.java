/*
 * Supplies a focus listener that shows the status bar while a view has focus and, when focus
 * leaves, returns the window to fullscreen and hides the soft keyboard.
 */
package com.galleza.utils;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public final class KeyboardUtils {

    public static View.OnFocusChangeListener getFocusChangeListener(Activity activity) {
        return (v, hasFocus) -> {
            // Each branch sets one of the two fullscreen flags and clears the other, so the two
            // are never both set.
            if (hasFocus) {
                // show the statusbar
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                // hide the statusbar
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                WindowUtils.hideSoftInput(activity);
            }
        };
    }
}
