/*
 * Provides two static string helpers: a salted SHA-1 digest returned as lowercase hex, and AES/CBC
 * encryption with a key derived by PBKDF2, returned as Base64 text. Both turn strings into bytes
 * through the shared charsetName (UTF-8). On failure sha1Hex reports the exception to ACRA and
 * returns null, while encryptAes swallows any exception and hands back its input.
 */
package com.teltator.mobisoins.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.teltator.mobisoins.AppConfig;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.acra.ACRA;

public final class CryptoUtils {

    private static String charsetName = "UTF-8";

    /**
     * The salt bytes are placed before the data bytes in one buffer, so sha1Hex("ab", "c") and
     * sha1Hex("a", "bc") give the same hash; a null salt or data throws NullPointerException,
     * which the catches below don't handle.
     */
    public static String sha1Hex(String salt, String data) {
        String hexHash = null;
        try {
            byte[] byteBlob = salt.getBytes(charsetName);
            byte[] byteData = data.getBytes(charsetName);
            byte[] completeData = new byte[byteBlob.length + byteData.length];

            System.arraycopy(byteBlob, 0, completeData, 0, byteBlob.length);
            System.arraycopy(byteData, 0, completeData, byteBlob.length, byteData.length);

            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(completeData, 0, completeData.length);
            byte[] sha1hash = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : sha1hash) {
                // Each digest byte becomes exactly two hex digits, negative bytes included (byte
                // 0x0A gives "0A"), so the 20-byte SHA-1 yields 40 characters.
                sb.append(String.format("%02X", b));
            }

            hexHash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleException(e);
        }

        // Lowercasing is skipped when hashing failed, so a null result passes through unchanged.
        if (!TextUtils.isEmpty(hexHash)) {
            hexHash = hexHash.toLowerCase(AppConfig.locale);
        }

        return hexHash;
    }

    /**
     * Every call derives a 128-bit AES key with PBKDF2-HMAC-SHA1 (1000 iterations) from the
     * constant password and salt, then encrypts the UTF-8 bytes with PKCS5 padding under the
     * constant IV.
     */
    public static String encryptAes(String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final String salt = "SALT_PLACEHOLDER";
            final String iv = "e675f725e675f725";
            final String pwd = "PASSWORD_PLACEHOLDER";
            final int iterationCount = 1000;
            final int keyLength = 128;

            // The IV string is 16 ASCII characters, so it gives the 16 bytes that AES/CBC needs as
            // its block-sized IV.
            byte[] ivBytes = iv.getBytes(charsetName);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            char[] pwdChars = pwd.toCharArray();
            byte[] saltBytes = salt.getBytes(charsetName);
            PBEKeySpec pbKeySpec = new PBEKeySpec(pwdChars, saltBytes, iterationCount, keyLength);
            SecretKey secretKey = keyFactory.generateSecret(pbKeySpec);

            byte[] keyBytes = secretKey.getEncoded();
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));

            byte[] plainTextBytes = plainText.getBytes(charsetName);
            byte[] resultBytes = cipher.doFinal(plainTextBytes);
            // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the returned
            // text carries line breaks.
            return Base64.encodeToString(resultBytes, Base64.DEFAULT);
        } catch (Exception ex) {
            // on failure the input is returned unencrypted
        }

        // Only reached after an exception, so callers cannot tell from the result whether it was
        // encrypted.
        return plainText;
    }

}
