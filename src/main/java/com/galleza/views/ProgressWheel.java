package com.galleza.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's spinner: the materialish-progress wheel (spin(), stopSpinning()).
 */
public class ProgressWheel extends com.pnikosis.materialishprogress.ProgressWheel {

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
