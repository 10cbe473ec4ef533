/*
 * Covers its area with a centred spinner. Because it is clickable, it takes taps while shown, so
 * the views beneath it get none; it starts hidden until setRefreshing(true) is called.
 */
package com.galleza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Spinner overlay: shown while refreshing, gone otherwise.
 */
public class ProgressView extends FrameLayout {

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setClickable(true);
        setVisibility(GONE);
    }

    public void setRefreshing(boolean refreshing) {
        setVisibility(refreshing ? VISIBLE : GONE);
    }
}
