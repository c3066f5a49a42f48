/*
 * Each encrypt call draws a new IV from one shared SecureRandom, so the same text and key give
 * different output every time. decrypt splits the first 12 decoded bytes off as the IV and gives
 * the rest, the cipher text with its tag at the end, to GCM, which checks the tag before returning
 * any text. Both paths go through key, which refuses a null key or a wrong byte length before any
 * cipher work.
 */
package com.obtenor.paint.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with the key the caller gives: its UTF-8 bytes must be 16, 24 or 32 long (an MD5 hex
 * string gives 32, so AES-256). The result is Base64 of a fresh 12-byte IV followed by the cipher
 * text and tag; decrypt takes that form back.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt uses the same constant to find where the cipher text starts, so both sides must
     * agree on it.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes to every message, so a 10-byte text gives 12 + 10 + 16 = 38
     * bytes before Base64.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private static SecretKeySpec key(String key) {
        if (key == null) {
            throw new IllegalArgumentException("no AES key");
        }
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        // Counted in UTF-8 bytes, not characters: a 16-character key holding one two-byte
        // character has 17 bytes and is refused.
        if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32) {
            throw new IllegalArgumentException("AES key must be 16, 24 or 32 bytes, not " + bytes.length);
        }
        return new SecretKeySpec(bytes, "AES");
    }

    public static String encrypt(String content, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
    }

    /**
     * Fails (AEADBadTagException) when the key is wrong or the data was changed.
     */
    public static String decrypt(String content, String key) throws Exception {
        byte[] all = Base64.decode(content.trim(), Base64.DEFAULT);
        // At most 12 bytes leaves no cipher text and no tag. Longer data whose tag is still too
        // short fails later, in doFinal.
        if (all.length <= IV_LENGTH) {
            throw new IllegalArgumentException("AES data too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read straight from the first IV_LENGTH bytes of all, so no separate IV array
        // is built here.
        cipher.init(Cipher.DECRYPT_MODE, key(key), new GCMParameterSpec(TAG_BITS, all, 0, IV_LENGTH));
        return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
