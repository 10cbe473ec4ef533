/*
 * Wraps the platform NumberPicker, whose raw values are the indexes 0 to count-1, each shown as
 * start + index * step. getCurrent and setCurrent convert between index and value with the start
 * and step saved by setRange, so setRange must run before either.
 */
package com.galleza.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * Picks a value from start to end in steps, e.g. (5, 30, 5) offers 5, 10, ... 30.
 */
public class NumberPicker extends LinearLayout {

    private final android.widget.NumberPicker picker;
    private int start;
    private int step = 1;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        picker = new android.widget.NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRange(int start, int end, int step) {
        this.start = start;
        this.step = step;
        // Both ends are counted: (30 - 5) / 5 + 1 = 6 entries. An end that does not fall on a step
        // is dropped, so (5, 32, 5) still ends at 30.
        final int count = (end - start) / step + 1;
        final String[] values = new String[count];
        for (int i = 0; i < count; i++) values[i] = String.valueOf(start + i * step);
        // The old labels are cleared first, so the new range is never checked against the old,
        // shorter label array.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(count - 1);
        picker.setDisplayedValues(values);
    }

    public int getCurrent() {
        return start + picker.getValue() * step;
    }

    /**
     * A value between steps goes to the step below it; values out of range are clamped.
     */
    public void setCurrent(int value) {
        // With start 5 and step 5, the value 17 gives index (17 - 5) / 5 = 2, shown as 15; the
        // value 100 is clamped to the last index.
        picker.setValue(Math.max(picker.getMinValue(), Math.min(picker.getMaxValue(), (value - start) / step)));
    }
}
