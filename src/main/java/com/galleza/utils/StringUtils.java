package com.galleza.utils;

/**
 * Null-safe String checks. "Blank" means null, empty or whitespace only; "empty" means null or "".
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean isNullOrEmpty(String str) {
        return isEmpty(str);
    }

    public static boolean isNullOrWhitespace(String str) {
        return isBlank(str);
    }

    /**
     * True for null, or for text holding "null" as the server writes it for a missing value.
     */
    public static boolean isNullOrHasNull(String str) {
        return str == null || str.contains("null");
    }

    /**
     * The part after the last separator; "" when the input is null or has no separator.
     * Example: ("a.b.pdf", ".") gives "pdf".
     */
    public static String substringAfterLast(String str, String separator) {
        if (isEmpty(str) || isEmpty(separator)) {
            return "";
        }
        int pos = str.lastIndexOf(separator);
        if (pos == -1 || pos == str.length() - separator.length()) {
            return "";
        }
        return str.substring(pos + separator.length());
    }
}
