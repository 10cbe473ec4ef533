/*
 * Checks AESEngine round trips, then checks provisioning with two ids sealed the way the server
 * seals them. sealHex rebuilds that sealing from a key string. every2nd rebuilds the keys and IVs
 * the provisioner should derive from the ids, so the test can compare them with what the
 * provisioner stores.
 */
package com.galleza.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galleza.App;
import com.galleza.JobTestBase;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * AESEngine round trips, and device provisioning on ids sealed the way the server's
 * DeviceSupportExt reply seals them (AES/CBC/PKCS5, zero IV, keys from the user and the token).
 */
public class CryptoTest extends JobTestBase {

    /**
     * One AES block of zeros.
     */
    private static final byte[] ZERO_IV = new byte[16];

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Hex of text encrypted under key, as DeviceSupportExt sends DeviceId and DeviceExtId. */
    private static String sealHex(String key, String text) throws Exception {
        // A 16-character key gives a 16-byte AES-128 key.
        return MessageDigestEngine.bytes2Hex(new AESEngine(AESEngine.AES_CBC_PKCS5Padding, utf8(key), ZERO_IV).encrypt(utf8(text)));
    }

    /**
     * Characters at from, from+2 and so on: "abcd" gives "ac" from 0 and "bd" from 1.
     */
    private static String every2nd(String s, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < s.length(); i += 2) sb.append(s.charAt(i));
        return sb.toString();
    }

    @Test
    public void aesEngineDecryptsWhatItEncrypted() throws Exception {
        AESEngine engine = new AESEngine(AESEngine.AES_CBC_PKCS5Padding, utf8("0123456789abcdef"), ZERO_IV);
        byte[] plain = utf8("강의 0101A01 s01");

        byte[] sealed = engine.encrypt(plain);
        // The text is 18 UTF-8 bytes (3 each for the two Hangul syllables), and PKCS5 pads it to
        // two 16-byte blocks.
        assertEquals(32, sealed.length);
        assertEquals("강의 0101A01 s01", engine.decrypt(sealed));
        String base64 = engine.encryptAsBase64(plain);
        assertArrayEquals(plain, engine.decryptFromBase64(base64));
        // decryptFrom64to16 gives the plaintext as hex, not as text.
        assertEquals(MessageDigestEngine.bytes2Hex(plain), engine.decryptFrom64to16(base64));

        // The test expects null, not an exception, under a different key.
        assertNull(new AESEngine(AESEngine.AES_CBC_PKCS5Padding, utf8("fedcba9876543210"), ZERO_IV).decrypt(sealed));
    }

    @Test
    public void provisionStoresIdsSealedForThisUserAndToken() throws Exception {
        String user = "alice@galleza", token = "1700000000123";
        // The salt is the user id's last six characters; doubling the id first supplies them even
        // for ids under six characters. The part is "0000000123", ten characters, so both key
        // strings are 16 long.
        String twice = user + user, salt = twice.substring(twice.length() - 6), part = token.substring(3, 13);
        // Each id is 64 hex digits; taking every other one gives 32 digits, so 16 bytes for each
        // key and IV.
        String id = MessageDigestEngine.sha256AsHex("device"), ext = MessageDigestEngine.sha256AsHex("device|ext");
        DeviceProvisioner provisioner = App.provisioner();
        assertTrue(provisioner.isNotProvisionedForUser(user));

        // The two ids use the two key orders: salt then part, and part then salt.
        assertTrue(provisioner.provision(user, token, sealHex(salt + part, id), sealHex(part + salt, ext)));
        assertFalse(provisioner.isNotProvisionedForUser(user));
        assertTrue(provisioner.init(user));
        // the keys are the ids' digits taken in turns
        assertEquals(every2nd(id, 0), MessageDigestEngine.bytes2Hex(provisioner.getHlsKEY()));
        assertEquals(every2nd(id, 1), MessageDigestEngine.bytes2Hex(provisioner.getMesIV()));
        assertEquals(every2nd(ext, 0), MessageDigestEngine.bytes2Hex(provisioner.getMesKEY()));
        assertEquals(every2nd(ext, 1), MessageDigestEngine.bytes2Hex(provisioner.getHlsIV()));

        // ids sealed under another token, or not hex at all, are refused and nothing is stored
        String other = "mltests";
        String otherSalt = (other + other).substring(2 * other.length() - 6);
        // For a 7-character user, the substring starts at 8 of 14 and takes six characters; the
        // keys use a wrong token part, so opening the ids fails.
        assertFalse(provisioner.provision(other, token, sealHex(otherSalt + "9999999999", id), sealHex("9999999999" + otherSalt, ext)));
        assertFalse(provisioner.provision(other, token, "not hex", "not hex"));
        assertTrue(provisioner.isNotProvisionedForUser(other));
        assertFalse(provisioner.init(other));
    }
}
