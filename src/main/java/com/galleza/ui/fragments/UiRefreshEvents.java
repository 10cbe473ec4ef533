/*
 * Generic refresh-result callback; SubNoteSecListFragment implements it for SectionListItems.
 */
package com.galleza.ui.fragments;

public interface UiRefreshEvents<T> {
    void refreshComplete(T result);
}
