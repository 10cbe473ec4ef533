/*
 * Supplies a Context and switches the refreshing indicator on or off.
 */
package com.galleza.ui.fragments;

import android.content.Context;

public interface UiRefreshProgress {
    Context getContext();

    void setRefreshing(boolean state);
}
