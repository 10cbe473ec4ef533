/*
 * Registers itself for the decor view's global layout events in the constructor. On each layout
 * pass it compares the root view's height with the visible window frame. Listeners hear only
 * changes between closed and open, not every layout, and the helper starts in the closed state.
 */
package com.galleza.views;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells when the soft keyboard opens or closes, from how much of the decor view stays visible.
 */
public class SoftKeyboardStateHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(View decorView, int keyboardHeightInPx);

        void onSoftKeyboardClosed(View decorView);
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private final View decorView;
    private boolean opened;

    public SoftKeyboardStateHelper(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onGlobalLayout() {
        final Rect visible = new Rect();
        decorView.getWindowVisibleDisplayFrame(visible);
        // For example, a 2000 px root with 1200 px visible gives 800 px; that is above the 500 px
        // quarter, so the keyboard counts as open and 800 is reported as its height.
        final int heightDiff = decorView.getRootView().getHeight() - visible.height();
        // More than a quarter of the screen covered is taken as the keyboard.
        final boolean nowOpened = heightDiff > decorView.getRootView().getHeight() / 4;
        if (nowOpened == opened) return;
        opened = nowOpened;
        // Looping over a copy lets a listener add another listener during its callback without a
        // ConcurrentModificationException.
        for (SoftKeyboardStateListener listener : new ArrayList<>(listeners)) {
            if (opened) listener.onSoftKeyboardOpened(decorView, heightDiff);
            else listener.onSoftKeyboardClosed(decorView);
        }
    }
}
