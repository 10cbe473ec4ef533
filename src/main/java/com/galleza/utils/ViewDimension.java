/*
 * Scales design sizes to the real screen by one factor: the display height over a base height in
 * portrait, or the display width over a base width in landscape. The bases are 1920×1080 for
 * phones and 2560×1504 for large screens. The static setters apply that factor to a view's layout
 * params, padding, text size and minimum height through the shared instance from i(). Separate
 * helpers convert between px and dp using the system density.
 */
package com.galleza.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.galleza.App;

public class ViewDimension {
    private static ViewDimension viewDimension;
    private final DisplayMetrics displayMetrics;

    /**
     * Lazily created and not synchronized. Display metrics are read again on each scaling call.
     */
    public static ViewDimension i() {
        if (viewDimension == null)
            viewDimension = new ViewDimension();
        return viewDimension;
    }

    /**
     * Changes the view's existing LayoutParams in place, so the view must already have them.
     */
    public static void setWidth(View v, float width) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        p.width = i().getScaledPxInt(width);
    }

    public static void setHeight(View v, float height) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        p.height = i().getScaledPxInt(height);
    }

    public static void setSize(View v, float width, float height) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        final ViewDimension dimension = i();
        p.width = dimension.getScaledPxInt(width);
        p.height = dimension.getScaledPxInt(height);
    }

    public static void setPadding(View v, int leftPadding, int topPadding, int rightPadding, int bottomPadding) {
        final ViewDimension dimension = i();
        v.setPadding(
                dimension.getScaledPxInt(leftPadding),
                dimension.getScaledPxInt(topPadding),
                dimension.getScaledPxInt(rightPadding),
                dimension.getScaledPxInt(bottomPadding));
    }

    public static void setTextStyle(TextView v, float textSize) {
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, i().getScaledPx(textSize));
    }

    public static void setTextStyle(TextView v, float textSize, boolean isBold) {
        setTextStyle(v, textSize);
        if (isBold) v.setTypeface(v.getTypeface(), Typeface.BOLD);
    }

    public static void setTextColor(TextView v, @ColorRes int res) {
        v.setTextColor(ContextCompat.getColor(v.getContext(), res));
    }

    public static void setMinimumHeight(View v, float height) {
        v.setMinimumHeight(i().getScaledPxInt(height));
    }

    public ViewDimension() {
        displayMetrics = WindowUtils.getDisplayMetrics();
    }

    /**
     * Falls back to a factor of 1 if the measured ratio is not positive, e.g. when the display
     * reports zero pixels.
     */
    private float getPx1() {
        float ppix = get1PxForCurrentOrientation();
        return ppix > 0 ? ppix : 1;
    }

    public float getScaledScreenHeight() {
        return getScaledPx(getBasePxForHeight());
    }

    public float getScaledScreenWidth() {
        return getScaledPx(getBasePxForWidth());
    }

    private float getBasePxForHeight() {
        return WindowUtils.isLargeScreen() ? 2560 : 1920;
    }

    private float getBasePxForWidth() {
        return WindowUtils.isLargeScreen() ? 1504 : 1080;
    }

    /**
     * A portrait phone 2400 px tall gives 2400 / 1920 = 1.25, so a 40 px design size becomes 50
     * px. Orientation comes from WindowUtils.isPortrait, a resource value, not from the metrics.
     */
    private float get1PxForCurrentOrientation() {
        final DisplayMetrics displayMetrics = WindowUtils.getDisplayMetrics();
        if (WindowUtils.isPortrait()) {
            return displayMetrics.heightPixels / getBasePxForHeight();
        }
        else {
            return displayMetrics.widthPixels / getBasePxForWidth();
        }

    }

    /**
     * Truncates the scaled value to whole pixels before returning it as a float.
     */
    public final float getScaledPx(Context context, int id) {
        return (int) getScaledPx(context.getResources().getDimensionPixelSize(id));
    }

    public final int getScaledPxInt(Context context, int id) {
        return getScaledPxInt(context.getResources().getDimensionPixelSize(id));
    }

    /**
     * Zero and negative sizes pass through unscaled, so layout constants such as MATCH_PARENT (-1)
     * and WRAP_CONTENT (-2) survive setWidth and setHeight.
     */
    public float getScaledPx(float size) {
        if (size <= 0)
            return size;

        size *= getPx1();
        return size;
    }

    /**
     * The cast truncates toward zero, so 50.9 becomes 50.
     */
    public int getScaledPxInt(float size) {
        return (int) getScaledPx(size);
    }


    /**
     * e.g. 300 px at density 3.0 gives 100 dp; the result is rounded to the nearest integer.
     */
    public static int convertPxToDp(int px) {
        Resources r = App.getAppResources();
        float dp = (float) px / r.getDisplayMetrics().density;

        return Math.round(dp);
    }

    public static int convertDpToPx(int dp){
        Resources r = App.getAppResources();

        float px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
        return (int)px;
    }

}
