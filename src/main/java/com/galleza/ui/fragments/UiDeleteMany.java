/*
 * Callback that deletes the items currently selected.
 */
package com.galleza.ui.fragments;

public interface UiDeleteMany {
    void deleteSelected();
}
