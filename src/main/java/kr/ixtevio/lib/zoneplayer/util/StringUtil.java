package kr.ixtevio.lib.zoneplayer.util;

import java.util.Locale;

/**
 * Null-safe String helpers. A null argument never throws.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, "" and text of whitespace only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * True when both are null or both hold the same text.
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * False when either is null.
     */
    public static boolean contains(String str, String searchStr) {
        return str != null && searchStr != null && str.contains(searchStr);
    }

    /**
     * True when both are null; false when only one is.
     */
    public static boolean startsWith(String str, String prefix) {
        return str == null || prefix == null ? str == prefix : str.startsWith(prefix);
    }

    /**
     * True when both are null; false when only one is.
     */
    public static boolean endsWith(String str, String suffix) {
        return str == null || suffix == null ? str == suffix : str.endsWith(suffix);
    }

    /**
     * Lower case independent of the device locale; null stays null.
     */
    public static String lowerCase(String str) {
        return str == null ? null : str.toLowerCase(Locale.ROOT);
    }

    /**
     * Removes remove once from the end of str if it ends with it.
     */
    public static String removeEnd(String str, String remove) {
        if (isEmpty(str) || isEmpty(remove) || !str.endsWith(remove)) {
            return str;
        }
        return str.substring(0, str.length() - remove.length());
    }

    /**
     * Replaces each character of searchChars in str by the character at the same place in
     * replaceChars, or deletes it when replaceChars is shorter.
     */
    public static String replaceChars(String str, String searchChars, String replaceChars) {
        if (isEmpty(str) || isEmpty(searchChars)) {
            return str;
        }
        if (replaceChars == null) {
            replaceChars = "";
        }
        StringBuilder buf = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            int index = searchChars.indexOf(ch);
            if (index < 0) {
                buf.append(ch);
            } else if (index < replaceChars.length()) {
                buf.append(replaceChars.charAt(index));
            }
        }
        return buf.toString();
    }

    private static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
