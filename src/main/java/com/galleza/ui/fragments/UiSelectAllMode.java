/*
 * Callback telling whether select-all mode is enabled.
 */
package com.galleza.ui.fragments;

public interface UiSelectAllMode {
    void onModeChanged(boolean enabled);
}
