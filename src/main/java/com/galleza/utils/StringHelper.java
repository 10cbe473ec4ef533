package com.galleza.utils;

/**
 * Same checks as {@link StringUtils}, under the names some screens use.
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static boolean isNullOrEmpty(String str) {
        return StringUtils.isNullOrEmpty(str);
    }

    public static boolean isNullOrWhitespace(String str) {
        return StringUtils.isNullOrWhitespace(str);
    }
}
