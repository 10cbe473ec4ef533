package com.galleza.crypto;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Byte-to-text decoding for the cipher results.
 */
public final class EncodingUtils {

    private EncodingUtils() {
    }

    /**
     * Decodes data in the named charset; an unknown charset name falls back to the platform default.
     */
    public static String getString(byte[] data, String charset) {
        try {
            return new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    public static String getAsciiString(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }
}
