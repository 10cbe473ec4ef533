package com.galleza.utils;

import android.util.Base64;

/**XOR strings with a key and wrap the result in Base64*/
public class StringXORer {

    /**
     * Encode a string with a key
     * @param message the String to encode
     * @param key the key to be used
     * @return the encoded String
     */
    public static String encode(String message, String key) {
        // getBytes uses the platform default charset, so encode and decode must run with the same
        // one.
        return base64Encode(xorWithKey(message.getBytes(), key.getBytes()));
    }
    /**
     * Decode a string with a key
     * @param message the String to decode
     * @param key the key to be used to decode it
     * @return the decoded String
     */
    public static String decode(String message, String key) {
        return new String(xorWithKey(base64Decode(message), key.getBytes()));
    }

    private static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // The key repeats cyclically over the message. An empty key makes the modulo throw
            // ArithmeticException.
            out[i] = (byte) (a[i] ^ key[i%key.length]);
        }
        return out;
    }

    private static byte[] base64Decode(String s) {
        // Must match the NO_PADDING flag used in base64Encode.
        return Base64.decode(s, Base64.NO_PADDING);
    }

    private static String base64Encode(byte[] bytes) {
        // Without NO_WRAP the encoder appends a newline, which trim removes from the end.
        return new String(Base64.encode(bytes, Base64.NO_PADDING)).trim();
    }

}
