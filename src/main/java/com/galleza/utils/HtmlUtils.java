/*
 * Converts between HTML strings and Spanned text, choosing the flag-taking Html methods from API
 * 24 on and the deprecated single-argument forms before it.
 */
package com.galleza.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Html.fromHtml/toHtml in their legacy mode on every API level.
 */
public final class HtmlUtils {

    private HtmlUtils() {
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Legacy mode parses as the single-argument call below does.
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(source);
    }

    @SuppressWarnings("deprecation")
    public static String toHtml(Spanned text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This option gives the output the older single-argument toHtml gives.
            return Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        }
        return Html.toHtml(text);
    }
}
