/*
 * Builds a scrambled string plus a key and IV by interleaving hex hashes of a 13-digit time value
 * with the inputs. scramble fills a MessageHolder, and scrambleTest runs it on fixed sample
 * inputs.
 */
package com.galleza.crypto;

import timber.log.Timber;

public class MsgScrambler {

    /**
     * Alternates characters starting with A and appends the rest of the longer string, so ("abc",
     * "12") gives "a1b2c". Recursion depth equals the combined length.
     */
    public static String Interleave(String A, String B) {
        if (A.length() == 0) return B;
        if (B.length() == 0) return A;
        return A.substring(0, 1) + Interleave(B, A.substring(1));
    }

    public static MessageHolder scramble(String time13digits, String messageSHA256) {
        try {
            MessageHolder l_holder = new MessageHolder();
            // The first 27 of the 32 MD5 hex characters interleaved with 13 digits give a
            // 40-character string.
            String ll_time13digitsMD5 = MessageDigestEngine.md5AsHex(time13digits).substring(0, 27);
            String ll_scrambled = Interleave(ll_time13digitsMD5, time13digits);
            // The 64 SHA-256 hex characters interleaved with a 64-character messageSHA256 give 128
            // characters, split evenly into Key and IV. A shorter input makes substring throw, so
            // null is returned.
            String ll_keyIV = Interleave(MessageDigestEngine.sha256AsHex(time13digits), messageSHA256);
            l_holder.Scrambled = ll_scrambled;
            l_holder.Key = ll_keyIV.substring(0, 64);
            l_holder.IV = ll_keyIV.substring(64, 128);
            return l_holder;
        } catch (Exception e) {
            Timber.e("time13digits:%s", time13digits);
            Timber.e(e);
            return null;
        }
    }

    public static MessageHolder scrambleTest() {
        return scramble("1393571362671", MessageDigestEngine.sha256AsHex("1234"));
    }

    public static class MessageHolder {
        public String Scrambled;
        public String Key;
        public String IV;
    }
}
