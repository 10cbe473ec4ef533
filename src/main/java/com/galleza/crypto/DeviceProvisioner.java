/*
 * Turns per-user device identifiers sent by the server into local AES keys and IVs for HLS and for
 * the mes values. provision decrypts the two hex strings with keys built from the user name and
 * the access token. It then re-encrypts them under a key derived from the user name alone and
 * stores them in a per-user preferences file. init later reads those entries back, decrypts them
 * and splits their characters into the four byte arrays the getters return. The getters therefore
 * give non-null values only after provision and then init have both succeeded.
 */
package com.galleza.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.galleza.utils.StringUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class DeviceProvisioner {
    public static final String TAG = "DeviceProvisioner";
    /**
     * Formatted with the user name, so each user gets a separate preferences file; the name "kim"
     * gives Galleza_kim_device.config.
     */
    private static final String CONFIG_FILE_FORMAT = "Galleza_%s_device.config";
    /**
     * These four stay null until init succeeds, and init fills all of them from the decrypted
     * identifiers.
     */
    private byte[] hlsIv = null;
    private byte[] hlsKey = null;
    private byte[] mesIv = null;
    private byte[] mesKey = null;
    private final Context context;

    /**
     * Opens the private preferences file that holds one user's encrypted deviceId and deviceExtId
     * entries.
     */
    private SharedPreferences getSharedPreference(String userName){
        String prefName = String.format(CONFIG_FILE_FORMAT, userName);
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public DeviceProvisioner(Context context) {
        this.context = context;
    }

    /**
     * True when either stored entry is missing or empty; a successful provision writes both, so
     * afterwards this returns false.
     */
    public boolean isNotProvisionedForUser(String userName) {
        SharedPreferences sharedPreference = getSharedPreference(userName);
        if(StringUtils.isNullOrEmpty(sharedPreference.getString("deviceId", ""))) return true;
        if(StringUtils.isNullOrEmpty(sharedPreference.getString("deviceExtId", ""))) return true;

        return false;
    }


    /**
     * @param accessToken        접속토큰
     * @param deviceIdHex        HEX로 전송된 deviceId
     * @param deviceIdExtHex     HEX로 전송된 deviceIdExt
     */
    public boolean provision(String userName, String accessToken, String deviceIdHex, String deviceIdExtHex) {
        try {
            byte[] deviceId, deviceIdExt;
            byte[] decryptedId, decryptedExt;

            // Doubling the name lets any user name of three or more characters supply a
            // six-character salt: "abcd" becomes "abcdabcd", which yields "cdabcd". Shorter names
            // make substring throw, and the catch turns that into false.
            String salt = userName + userName;
            final String saltStr = salt.substring(salt.length() - 6);
            // Takes the ten characters at indexes 3 to 12, so the token needs at least 13
            // characters.
            final String token = accessToken.substring(3, 13);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A fixed IV that init also uses; both sides must use the same value or the stored
            // entries won't decrypt.
            byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            IvParameterSpec ivParams = new IvParameterSpec(iv);

            //decrypt deviceId
            String saltKey = String.format("%s%s", saltStr, token);
            // Six salt characters plus ten token characters make a 16-byte key when both are
            // ASCII, which AES takes as a 128-bit key. Any other byte length makes init throw.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(saltKey.getBytes("UTF-8"), "AES"), ivParams);
            deviceId = MessageDigestEngine.hex2Bytes(deviceIdHex);
            decryptedId = cipher.doFinal(deviceId);

            //decrypt deviceIdExt
            saltKey = String.format("%s%s", token, saltStr);
            // The deviceIdExt key uses the same two parts in reverse order, with the token first.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(saltKey.getBytes("UTF-8"), "AES"), ivParams);
            deviceIdExt = MessageDigestEngine.hex2Bytes(deviceIdExtHex);
            decryptedExt = cipher.doFinal(deviceIdExt);

            //encrypt deviceId, deviceIdExt
            cipher.init(Cipher.ENCRYPT_MODE, getDeviceKeySpecForUser(saltStr), ivParams);
            // doFinal resets the cipher to its initialized state, so the second identifier is
            // encrypted with the same key and IV without another init.
            deviceId = cipher.doFinal(decryptedId);
            deviceIdExt = cipher.doFinal(decryptedExt);

            //Store encrypted Id, ExtId
            SharedPreferences.Editor editor = getSharedPreference(userName).edit();
            // Stored as uppercase hex from bytes2Hex; init reads these same two entries back.
            editor.putString("deviceId", MessageDigestEngine.bytes2Hex(deviceId));
            editor.putString("deviceExtId", MessageDigestEngine.bytes2Hex(deviceIdExt));
            // commit writes synchronously and runs only after both encryptions succeed, so a
            // failure earlier leaves previously stored values untouched.
            editor.commit();
            return true;
        } catch (Exception e) {
            // Any failure, such as a short name or token, bad hex or a padding error, is logged
            // and reported as false.
            Timber.e(e);
            return false;
        }
    }

    public boolean init(String userName) {
        try {
            if (isNotProvisionedForUser(userName)) return false;

            // Rebuilds the same six-character salt as provision, so getDeviceKeySpecForUser yields
            // the key the entries were encrypted with.
            String preuserName = userName + userName;
            String saltStr = preuserName.substring(preuserName.length() - 6);

            SecretKeySpec decryptKeySpec = getDeviceKeySpecForUser(saltStr);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, decryptKeySpec, ivParams);

            final SharedPreferences sharedPref = getSharedPreference(userName);

            String deviceIdString = sharedPref.getString("deviceId", "");
            if(StringUtils.isNullOrEmpty(deviceIdString)) return false;
            String deviceExtIdString = sharedPref.getString("deviceExtId", "");
            if(StringUtils.isNullOrEmpty(deviceExtIdString)) return false;

            byte[] deviceId, deviceIdExt;
            byte[] decryptedId, decryptedExt;
            deviceId = MessageDigestEngine.hex2Bytes(deviceIdString);
            // The cipher is reused for the second value because doFinal returns it to its
            // initialized state.
            decryptedId = cipher.doFinal(deviceId);

            deviceIdExt = MessageDigestEngine.hex2Bytes(deviceExtIdString);
            decryptedExt = cipher.doFinal(deviceIdExt);

            String actualId = new String(decryptedId);
            String actualExtId = new String(decryptedExt);

            int idLength = actualId.length();

            StringBuilder keyStr = new StringBuilder(idLength / 2);
            StringBuilder hlsIvStr = new StringBuilder(idLength / 2);
            StringBuilder mesKeyStr = new StringBuilder(idLength / 2);
            StringBuilder mesIvStr = new StringBuilder(idLength / 2);
            // Each pass consumes two indexes. Even characters of actualId go to the HLS key and
            // odd ones to the mes IV, while even characters of actualExtId go to the mes key and
            // odd ones to the HLS IV. For actualId "A1B2", the HLS key string is "AB" and the mes
            // IV string is "12". An odd length, or an actualExtId shorter than actualId, throws,
            // and init returns false.
            for (int i = 0; i < idLength; i++) {
                keyStr.append(actualId.charAt(i));
                mesKeyStr.append(actualExtId.charAt(i));
                i++;
                hlsIvStr.append(actualExtId.charAt(i));
                mesIvStr.append(actualId.charAt(i));
            }

            // Each half-length string is decoded as hex at two characters per byte, so a
            // 32-character half gives 16 bytes.
            hlsKey = MessageDigestEngine.hex2Bytes(keyStr.toString());
            hlsIv = MessageDigestEngine.hex2Bytes(hlsIvStr.toString());
            mesKey = MessageDigestEngine.hex2Bytes(mesKeyStr.toString());
            mesIv = MessageDigestEngine.hex2Bytes(mesIvStr.toString());
            return true;
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * Despite the parameter name, it receives the six-character salt. Interleaving that salt with
     * six characters from the decimal form of Integer.MAX_VALUE and hashing the result with MD5
     * gives a 16-byte AES key that depends only on the user name.
     */
    private SecretKeySpec getDeviceKeySpecForUser(String userName) {
        String saltText = String.valueOf(Integer.MAX_VALUE).substring(2, 8);
        String salt = MsgScrambler.Interleave(userName, saltText);
        byte[] md5Bytes = MessageDigestEngine.md5(salt);
        return new SecretKeySpec(md5Bytes, "AES");
    }

    /**
     * Returns the stored array itself, or null before a successful init; the other three getters
     * behave the same way.
     */
    public byte[] getHlsIV() {
        return hlsIv;
    }

    public byte[] getHlsKEY() {
        return hlsKey;
    }

    public byte[] getMesIV() {
        return mesIv;
    }

    public byte[] getMesKEY() {
        return mesKey;
    }
}
