/*
 * Parses strings to numbers, returning false or 0 instead of throwing on malformed input.
 */
package com.galleza.utils;

import java.math.BigInteger;

public class NumberUtils {

    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException ignored) {
            // ignore
        }
        return false;
    }

    public static long getLongOrZeroFromHex(String hex) {
        try {
            // longValue keeps the low 64 bits, so "ffffffffffffffff" gives -1 rather than 0.
            return new BigInteger(hex, 16).longValue();
        } catch (NumberFormatException ignored) {
            // ignore
        }
        return 0;
    }

    public static long getLongOrZero(String val) {
        try {
            return new BigInteger(val).longValue();
        } catch (NumberFormatException ignored) {
            // ignore
        }
        return 0;
    }

    public static int getIntOrZero(String val) {
        try {
            // Out-of-range values such as "3000000000" give 0, unlike the long methods, which
            // wrap.
            return Integer.parseInt(val);
        } catch (NumberFormatException ignored) {
            // ignore
        }
        return 0;
    }
}
