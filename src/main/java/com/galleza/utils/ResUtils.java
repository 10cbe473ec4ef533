/*
 * Looks up string, integer, boolean and color resources through the application context, so
 * callers need no Context of their own. The integer and boolean readers pass on
 * Resources.NotFoundException for an unknown id.
 */
package com.galleza.utils;

import android.content.res.Resources;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.galleza.App;

public class ResUtils {

    public static String getString(int id) {
        return App.i().getString(id);
    }

    public static String getString(int id, Object... formatArgs) {
        return App.i().getString(id, formatArgs);
    }

    public static int getInteger(int id) throws Resources.NotFoundException {
        return App.i().getResources().getInteger(id);
    }

    public static boolean getBoolean(int id) throws Resources.NotFoundException {
        return App.i().getResources().getBoolean(id);
    }

    /**
     * Resolved against the application context's theme rather than any activity's.
     */
    @ColorInt
    public static int getColor(@ColorRes int id) {
        return ContextCompat.getColor(App.i(), id);
    }

}
