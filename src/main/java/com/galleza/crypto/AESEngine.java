/*
 * Wraps one javax.crypto Cipher, created for the mode string given to the constructor, together
 * with a fixed AES key and IV. Each operation re-initializes that same cipher for decryption or
 * encryption before using it. An instance therefore holds shared mutable state, and its calls must
 * not overlap. Decryption handles files streamed in small chunks after a byte offset, byte arrays
 * returned as UTF-8 text, and Base64 input returned as bytes or upper-case hex. Encryption returns
 * bytes, Base64 or an ASCII form. The byte-array methods log failures with Timber and return null,
 * while decryptFileTo throws them.
 */
package com.galleza.crypto;

import android.util.Base64;

import com.galleza.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class AESEngine
{
    public static final String AES_CBC_PKCS5Padding = "AES/CBC/PKCS5Padding";
    public static final String AES_CBC_PKCS7Padding = "AES/CBC/PKCS7Padding";
    public static final String AES_CTR_NoPadding = "AES/CTR/NoPadding";
    private static String MESSAGEDIGEST_ALGORITHM = "MD5";

    /**
     * Shared by every method; each one calls init first, which resets any state an earlier call
     * left behind.
     */
    private Cipher aesCipher;

    private final SecretKey secretKey;
    private final IvParameterSpec ivParameterSpec;
    static final String CIPHER_ALGORITHM = "AES";

    /**
     * The key must be an AES length (16, 24 or 32 bytes) and the IV 16 bytes, or the first init
     * call throws; nothing checks them here.
     */
    public AESEngine(String mode, byte[] key, byte[] iv) throws UnsupportedEncodingException
    {
        try {
            aesCipher = Cipher.getInstance(mode);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e, "No such algorithm %s", CIPHER_ALGORITHM);
        } catch (NoSuchPaddingException e) {
            Timber.e(e, "No such padding " + "PKCS5");
        }
        this.secretKey = new SecretKeySpec(key, CIPHER_ALGORITHM);
        ivParameterSpec = new IvParameterSpec(iv);
    }

    public Cipher getDecryptionCipher()
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Returns the shared cipher itself; any later call on this engine re-initializes it, so
        // the caller must finish with it first.
        aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        return aesCipher;
    }

    public void decryptFileTo(String inputFileName, String outputFileName, long offset)
            throws IOException, InvalidKeyException,
            InvalidAlgorithmParameterException, ShortBufferException,
            IllegalBlockSizeException, BadPaddingException
    {
        // Re-initializing resets the cipher so decryption starts fresh from the IV.
        aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

        BufferedOutputStream bos = null;
        InputStream fis = null;
        try	{
            fis = new BufferedInputStream(new FileInputStream(new File(inputFileName)));
            bos = new BufferedOutputStream(new FileOutputStream(new File(outputFileName)));
            // Skips the given number of leading bytes so that only the data after them is
            // decrypted.
            fis.skip(offset);
            // Reads five cipher blocks at a time, which is 80 bytes for AES with its 16-byte
            // block.
            int buffSize = 5 * aesCipher.getBlockSize();
            byte[] in = new byte[buffSize];

            byte[] out = new byte[aesCipher.getOutputSize(buffSize)];
            int partialFillSize = 0;
            int updateSize = 0;
            while ((updateSize = fis.read(in, 0, buffSize)) != -1)
            {
                // CBC decryption with padding holds back the last block until doFinal so the
                // padding can be stripped, so update may write fewer bytes than were read, or
                // none.
                int bytesWritten = aesCipher.update(in, 0, updateSize, out, 0);
                if (bytesWritten > 0) {
                    bos.write(out, 0, bytesWritten);
                }
            }
            // Writes out the held-back bytes. With CBC and PKCS padding, a wrong key or damaged
            // data throws BadPaddingException here, and a length that is not a multiple of 16
            // throws IllegalBlockSizeException.
            partialFillSize = aesCipher.doFinal(out, 0);
            if (partialFillSize > 0) {
                bos.write(out, 0, partialFillSize);
            }
            bos.flush();
        }
        finally {
            // Both streams are closed on every path, including when decryption throws.
            IOUtils.safeClose(bos);
            IOUtils.safeClose(fis);
        }
    }

    public String decrypt(byte[] buff)
    {
        try {
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        } catch (InvalidKeyException e) {
            Timber.e(e, "Invalid key");
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            Timber.e(e, "Invalid algorithm %s", CIPHER_ALGORITHM);
            return null;
        }
        byte[] raw = null;
        try {
            // Decrypts the whole array in one call; with CBC and padding, a length that is not a
            // multiple of 16 is logged and gives null.
            raw = aesCipher.doFinal(buff);
        } catch (IllegalBlockSizeException e) {
            Timber.e(e, "Illegal block size");
            return null;
        } catch (BadPaddingException e) {
            Timber.e(e, "Bad padding");
            return null;
        }
        return EncodingUtils.getString(raw, "UTF-8");
    }

    public byte[] decryptFromBase64(String m)
    {

        byte[] buff = null;
        // Decoding runs outside the try blocks, so malformed Base64 reaches the caller as
        // IllegalArgumentException instead of producing null.
        buff = Base64.decode(m, Base64.DEFAULT | Base64.NO_PADDING | Base64.NO_WRAP);
        try {
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        } catch (InvalidKeyException e) {
            Timber.e(e, "Invalid key");
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            Timber.e(e, "Invalid algorithm %s", CIPHER_ALGORITHM);
            return null;
        }
        byte[] raw = null;
        try {
            raw = aesCipher.doFinal(buff);
        } catch (IllegalBlockSizeException e) {
            Timber.e(e, "Illegal block size");
            return null;
        } catch (BadPaddingException e) {
            Timber.e(e, "Bad padding");
            return null;
        }
        return raw;
    }

    public String decryptFrom64to16(String m) {
        // As above, invalid Base64 is thrown to the caller, while any cipher failure inside the
        // try is logged and returns null.
        byte[] buff = Base64.decode(m, Base64.DEFAULT | Base64.NO_PADDING | Base64.NO_WRAP);

        try {
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] raw = null;
            raw = aesCipher.doFinal(buff);
            // Two upper-case hex digits per plaintext byte, so bytes 0x0A and 0xFF become "0AFF"
            // and the result is twice as long as the plaintext.
            StringBuilder sb = new StringBuilder(raw.length * 2);
            Formatter formatter = new Formatter(sb);
            for (byte b : raw) {
                formatter.format("%02X", b);
            }
            return formatter.toString();
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    public String encryptAsBase64(byte[] buff)
    {
        byte[] e = encrypt(buff);
        // NO_PADDING drops the trailing '=' and NO_WRAP drops line breaks, so 32 ciphertext bytes
        // give 43 characters on one line instead of 44.
        return Base64.encodeToString(e, Base64.DEFAULT | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String encryptAsAscii(byte[] buff)
    {
        byte[] e = encrypt(buff);
        return EncodingUtils.getAsciiString(e);
    }

    /**
     * With CBC and PKCS padding, the output is the input rounded up to the next multiple of 16 and
     * always at least one byte longer, so 20 bytes become 32 and 16 become 32. With CTR the length
     * stays the same.
     */
    public byte[] encrypt(byte[] buff)
    {
        try {
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        } catch (InvalidKeyException e) {
            Timber.e(e, "Invalid key");
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            Timber.e(e, "Invalid algorithm %s", CIPHER_ALGORITHM);
            return null;
        }
        try {
            return aesCipher.doFinal(buff);
        } catch (IllegalBlockSizeException e) {
            Timber.e(e, "Illegal block size");
            return null;
        } catch (BadPaddingException e) {
            Timber.e(e, "Bad padding");
            return null;
        }
    }
}
