/*
 * Callback telling whether select-all was turned on or off.
 */
package com.galleza.ui.fragments;

public interface UiSelectAll {
    void onSelectChanged(boolean selectAll);
}
