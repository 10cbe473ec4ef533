/*
 * Callback told through a flag when downloading starts or stops.
 */
package com.galleza.ui.fragments;

public interface UiDownloadMode {
    void onDownloading(boolean downloading);
}
