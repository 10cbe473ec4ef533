/*
 * Groups the tab-mode callbacks: a delegate that reports the current mode as a status–argument
 * pair and sets or clears one listener, which is told of mode changes.
 */
package com.galleza.ui.fragments;

import androidx.core.util.Pair;

public final class TabModeInterface {

    public interface TabModeListener {
        public void onTabModeChanged(int status, String argument);
    }

    public interface TabModeDelegate {
        public void setBackTabModeListener(TabModeListener listener);

        public Pair<Integer,String> getTabMode();

        public void clearTabModeListener();
    }
}
