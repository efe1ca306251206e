/*
 * Creates, wraps and restores an AES key kept as the string preference "auto.key".
 * encryptWithRandomKey stores a random UUID as that key and returns it encrypted under the SHA-256
 * of a caller secret. restoreAutoKey decrypts such text with the same secret and writes the result
 * back. getAutoKey hashes the stored string into 32 key bytes, encryptAes and decryptAes do the
 * cipher work, and sha256 and md5Hex supply digests.
 */
package com.zenrivio.crypto;

import android.content.Context;
import android.util.Base64;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.utils.ExceptionLogger;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers for creating, wrapping and restoring the auto key kept in
 * storage under "auto.key".
 */
public class AutoKeyCrypto {
    private static final String logTag = AutoKeyCrypto.class.getSimpleName();

    private static String generateUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Returns the new UUID encrypted under the SHA-256 of keyToEncrypt. Example: the 36-character
     * UUID pads to 48 bytes of ciphertext, which encode to 64 Base64 characters.
     */
    public static String encryptWithRandomKey(Context context, String keyToEncrypt) {
        String uuid = generateUuid();
        byte[] cred = AutoKeyCrypto.sha256(keyToEncrypt);
        String encryptedKey = null;
        try {
            encryptedKey = encryptAes(uuid, cred);
            // The UUID is saved only after encryption has succeeded, so any cipher failure leaves
            // the stored key as it was and the method returns null.
            SyncStateManager.getInstance(context).setStringPref2("auto.key", uuid);
        } catch (InvalidKeyException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (NoSuchAlgorithmException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (NoSuchPaddingException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (IllegalBlockSizeException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (BadPaddingException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (UnsupportedEncodingException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (InvalidAlgorithmParameterException e) {
            ExceptionLogger.logException(logTag, e);
        }

        return encryptedKey;
    }

    /**
     * Reverses encryptAes: it Base64-decodes the text, decrypts with AES/CBC using the same fixed
     * IV and strips the PKCS7 padding. A wrong 32-byte key usually shows up as BadPaddingException
     * from doFinal.
     */
    public static String decryptAes(String encryptedText, byte[] key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Wrap the raw AES key in a SecretKeySpec
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        // Zero IV parameter
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        byte[] encrypted = Base64.decode(encryptedText, Base64.NO_PADDING);

        // Instantiate the cipher
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        byte[] original = cipher.doFinal(encrypted);
        return new String(original);
    }

    /**
     * Produces lowercase hex, two characters per byte, high nibble first: 0x3F gives "3f" and
     * (byte) 0xFF gives "ff". The mask after >>> keeps the sign bits of negative bytes out of
     * halfByte.
     */
    private static String toHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            int halfByte = (bytes[i] >>> 4) & 0x0f;
            int twoHalf = 0;

            do {
                if ((0 <= halfByte) && (halfByte <= 9)) {
                    hex.append((char) ('0' + halfByte));
                } else {
                    hex.append((char) ('a' + (halfByte - 10)));
                }
                // Switches to the low nibble. The test twoHalf++ < 1 holds only once, so the loop
                // body runs exactly twice per byte.
                halfByte = bytes[i] & 0x0f;
            } while (twoHalf++ < 1);
        }

        return hex.toString();
    }

    /**
     * Both writes come after the decryption, so a wrong secret or damaged text only logs the
     * exception and changes neither preference. The caller gets no signal that it failed.
     */
    public static void restoreAutoKey(Context context, String encryptedKey, String keyToEncrypt) {
        byte[] cred = AutoKeyCrypto.sha256(keyToEncrypt);
        try {
            String autoKey = AutoKeyCrypto.decryptAes(encryptedKey, cred);
            SyncStateManager.getInstance(context).setStringPref2("auto.key", autoKey);
            SyncStateManager.getInstance(context).setStringPref2("auto.key.encrypted", encryptedKey);
        } catch (InvalidKeyException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (NoSuchAlgorithmException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (NoSuchPaddingException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (IllegalBlockSizeException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (BadPaddingException e) {
            ExceptionLogger.logException(logTag, e);
        } catch (InvalidAlgorithmParameterException e) {
            ExceptionLogger.logException(logTag, e);
        }
    }

    /**
     * Returns the SHA-256 of the stored string, 32 bytes and so an AES-256 key for encryptAes and
     * decryptAes. When nothing is stored it logs an error and returns null.
     */
    public static byte[] getAutoKey(Context context) {
        byte[] ret = null;
        String autoKey = SyncStateManager.getInstance(context).getStringPref2("auto.key", null);
        if (autoKey == null) {
            LogRouter.error(logTag, "getAutoKey() key is null");
        } else {
            byte[] cred = AutoKeyCrypto.sha256(autoKey);
            ret = cred;
        }
        return ret;
    }

    /**
     * Hashes the string's bytes in the default charset. Any exception, including a
     * NullPointerException for a null string, is logged and null is returned.
     */
    public static byte[] sha256(String str) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(str.getBytes());
            digest = md.digest();
        } catch (Exception e) {
            ExceptionLogger.logException(logTag, e);
        }
        return digest;
    }

    /**
     * Reads "auto.key" through getStringPref and returns it encrypted by encryptAes under the
     * SHA-256 of the argument. Returns null if nothing is stored or the cipher throws.
     */
    public static String decryptWithAutoKey(Context context, String encryptedKey) {
        String uuid = null;
        String aesKey = SyncStateManager.getInstance(context).getStringPref("auto.key", (String) null);
        if (aesKey != null) {
            byte[] cred = AutoKeyCrypto.sha256(encryptedKey);
            try {
                uuid = encryptAes(aesKey, cred);
            } catch (InvalidKeyException e) {
                ExceptionLogger.logException(logTag, e);
            } catch (NoSuchAlgorithmException e) {
                ExceptionLogger.logException(logTag, e);
            } catch (NoSuchPaddingException e) {
                ExceptionLogger.logException(logTag, e);
            } catch (IllegalBlockSizeException e) {
                ExceptionLogger.logException(logTag, e);
            } catch (BadPaddingException e) {
                ExceptionLogger.logException(logTag, e);
            } catch (UnsupportedEncodingException e) {
                ExceptionLogger.logException(logTag, e);
            } catch (InvalidAlgorithmParameterException e) {
                ExceptionLogger.logException(logTag, e);
            }
        }
        return uuid;
    }

    /**
     * Returns the 16-byte MD5 digest as 32 hex characters via toHex, or null if MD5 is
     * unavailable.
     */
    public static String md5Hex(String str) {
        String md5Dev = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes(), 0, str.length());
            md5Dev = toHex(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            ExceptionLogger.logException(logTag, e);
        }
        return md5Dev;
    }

    /**
     * Encrypts the UTF-8 text with AES/CBC/PKCS7Padding and returns it as Base64 without '='
     * padding. The key must be 16, 24 or 32 bytes, or init throws InvalidKeyException. Padding
     * adds 1 to 16 bytes, so an empty string still yields one 16-byte block.
     */
    public static String encryptAes(String plainText, byte[] key) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Wrap the raw AES key in a SecretKeySpec
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        byte[] cipherText = plainText.getBytes("UTF8");

        // Zero IV parameter
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0x00);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        // Instantiate the cipher
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
        byte[] encrypted = cipher.doFinal(cipherText);
        return Base64.encodeToString(encrypted, Base64.NO_PADDING);
    }

}
