/*
 * Hashes UTF-8 strings with MD5, SHA-1 or SHA-256 and converts between byte arrays and hexadecimal
 * text. Every hash goes through messageDigest, which returns null on failure, and the AsHex
 * variants turn that null into an empty string.
 */
package com.galleza.crypto;

import java.security.MessageDigest;

import timber.log.Timber;

public class MessageDigestEngine {
    private static byte[] messageDigest(String type, String message) {
        try {
            MessageDigest l_digest = MessageDigest.getInstance(type);
            l_digest.reset();
            return l_digest.digest(message.getBytes("UTF-8"));
        } catch (Exception e) {
            Timber.e(e);
            // md5, sha1 and sha256 pass this null straight to their callers, who must check it.
            return null;
        }
    }

    public static byte[] md5(String message) {
        return messageDigest("MD5", message);
    }

    public static String md5AsHex(String message) {
        byte[] l_md5 = md5(message);
        return l_md5 != null ? bytes2Hex(l_md5) : "";
    }

    public static byte[] sha1(String message) {
        return messageDigest("SHA-1", message);
    }

    public static String sha1AsHex(String message) {
        byte[] msgDigest = sha1(message);
        return msgDigest != null ? bytes2Hex(msgDigest) : "";
    }

    public static byte[] sha256(String message) {
        return messageDigest("SHA-256", message);
    }

    public static String sha256AsHex(String message) {
        byte[] msgDigest = sha256(message);
        return msgDigest != null ? bytes2Hex(msgDigest) : "";
    }

    public static String bytes2Hex(byte[] raw) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // Produces two uppercase characters per byte: byte -1 is masked to 0xFF and becomes "FF",
        // and 0x3F becomes "3F".
        char[] hexChars = new char[raw.length * 2];
        for (int j = 0; j < raw.length; j++) {
            int v = raw[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads two characters per byte in either case, so "3F" gives (3 << 4) + 15 = 63. An
     * odd-length string throws at its last pair. A non-hex character, for which Character.digit
     * returns -1, produces a wrong byte instead of an error.
     */
    public static byte[] hex2Bytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
