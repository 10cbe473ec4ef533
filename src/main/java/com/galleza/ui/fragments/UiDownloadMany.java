/*
 * Callback that downloads the items currently selected.
 */
package com.galleza.ui.fragments;

public interface UiDownloadMany {
    void downloadSelected();
}
