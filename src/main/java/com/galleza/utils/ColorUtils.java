package com.galleza.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.util.Locale;

/**
 * Colour helpers for text states and HTML colour attributes.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Selected or pressed views take selectedColor; every other state takes normalColor.
     */
    public static ColorStateList getColorStateList(@ColorInt int normalColor, @ColorInt int selectedColor) {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{selectedColor, selectedColor, normalColor});
    }

    /**
     * "#RRGGBB" or "#AARRGGBB" (and the colour names Color.parseColor knows); throws
     * IllegalArgumentException on anything else.
     */
    @ColorInt
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * The RGB part as six lower-case hex digits without '#': 0x80FF6600 gives "ff6600".
     */
    public static String withoutAlpha(@ColorInt int color) {
        return String.format(Locale.ENGLISH, "%06x", color & 0xFFFFFF);
    }
}
