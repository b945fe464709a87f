/*
 * Static helpers for AES-128 in CBC mode with PKCS5 padding and for salted SHA-256 hashing.
 * encrypt returns "ciphertext:iv", both as Base64 without line breaks, and decrypt expects that
 * same text and takes the IV from it. Both bring the key to exactly 16 characters and use its
 * ISO-8859-1 bytes, one byte per character. Any failure is logged and null is returned, so callers
 * must check for null.
 */
package com.belnovo.energymanager;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Java_AES_Cipher {

    private static final int CIPHER_KEY_LEN = 16; //128 bits

    private static final String CIPHER_NAME = "AES/CBC/PKCS5PADDING";

    public static String encrypt(String key, String initVector, String data) {
        try {
            // Short keys are padded with '0' characters, so "abc" becomes "abc0000000000000";
            // longer keys keep only their first 16 characters.
            if (key.length() < CIPHER_KEY_LEN) {
                int numPad = CIPHER_KEY_LEN - key.length();

                for(int i = 0; i < numPad; i++){
                    key += "0"; //0 pad to len 16 bytes
                }

            } else if (key.length() > CIPHER_KEY_LEN) {
                key = key.substring(0, CIPHER_KEY_LEN); //truncate to 16 bytes
            }

            // The IV string must give exactly 16 bytes, or init throws and the method returns
            // null.
            IvParameterSpec iv = new IvParameterSpec(initVector.getBytes("ISO-8859-1"));
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES");

            Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            // The plaintext uses the platform default charset, the same one decrypt uses in new
            // String(decrypted).
            byte[] encrypted = cipher.doFinal(data.getBytes());
            // The IV is sent with the ciphertext so decrypt needs only the key.
            return Base64.encodeToString(encrypted,Base64.NO_WRAP) + ":" + Base64.encodeToString(initVector.getBytes("ISO-8859-1"),Base64.NO_WRAP);
        } catch (Exception ex) {
            Log.e("ERROR", "Encryption error", ex);
            ex.printStackTrace();
        }

        return null;
    }

    public static String decrypt(String key, String encoded) {
        try {

        if (key.length() < CIPHER_KEY_LEN) {
            int numPad = CIPHER_KEY_LEN - key.length();

            for(int i = 0; i < numPad; i++){
                key += "0"; //0 pad to len 16 bytes
            }

        } else if (key.length() > CIPHER_KEY_LEN) {
                key = key.substring(0, CIPHER_KEY_LEN); //truncate to 16 bytes
        }

            // Base64 output never holds ':', so a well-formed input splits into exactly two parts;
            // a missing part throws, which is caught and gives null.
            final String[] data = encoded.split(":");

            final IvParameterSpec iv = new IvParameterSpec(Base64.decode(data[1],Base64.NO_WRAP));
            final SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("ISO-8859-1"), "AES");

            final Cipher cipher = Cipher.getInstance(CIPHER_NAME);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            final byte[] decrypted = cipher.doFinal(Base64.decode(data[0], Base64.NO_WRAP));
            return new String(decrypted);


        } catch (Exception ex) {
            Log.e("ERROR", "Decryption error", ex);
            ex.printStackTrace();
        }

        return null;
    }

    public static String hash(final String message, final String salt){
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            // The salt goes before the message, so hash("m", "s") digests "sm".
            final String salted = salt + message;
            final byte[] bytes = messageDigest.digest(salted.getBytes(StandardCharsets.UTF_8));
            return bin2hex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static String bin2hex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        // Masking with 0xFF makes negative bytes print as two hex digits, so -1 gives "ff", not a
        // sign-extended value.
        for (byte b : data) hex.append(String.format("%02x", b & 0xFF));
        return hex.toString();
    }

}
