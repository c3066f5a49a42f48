/*
 * Encrypts and decrypts strings with an RSA public key that publicKey fetches and parses afresh on
 * every call. Text becomes UTF-8 bytes, crypt cuts them into blocks that all pass through one
 * Cipher, and the joined output is Base64. Decrypting reverses these steps with ciphertext-sized
 * blocks. Apart from a missing key, decryptByPublic wraps every failure, bad Base64 included, in
 * an IllegalArgumentException.
 */
package com.obtenor.paint.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the maker's public key, which only the native draw library hands out
 * (PaintView.getRsaPublice, Base64 X.509). It is looked up by reflection so this class does not
 * pull PaintView, and with it the native library, into everything that uses PanelUtils. When the
 * library gives no key, encrypting answers null and decrypting fails with an IllegalStateException;
 * no other key is used.
 * Data is PKCS#1 v1.5 in blocks, Base64 on the outside.
 */
public class RSA {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static PublicKey publicKey() {
        String encoded;
        try {
            // A static method, so invoke gets no receiver; a result that is not a String counts as
            // no key.
            Object key = Class.forName("com.obtenor.paint.PaintView").getMethod("getRsaPublice").invoke(null);
            encoded = key instanceof String ? (String) key : null;
        } catch (Throwable e) {
            throw new IllegalStateException("no RSA public key: " + e, e);
        }
        if (encoded == null || encoded.trim().isEmpty()) {
            throw new IllegalStateException("no RSA public key");
        }
        try {
            // Strips PEM header and footer lines and all whitespace, so both armoured and bare
            // Base64 keys parse.
            String body = encoded.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
        } catch (Exception e) {
            throw new IllegalStateException("bad RSA public key", e);
        }
    }

    /**
     * Encrypts the UTF-8 text with the public key; Base64 result, null when there is no key or the
     * text cannot be encrypted with it.
     */
    public static String encryptByPublic(String data) {
        try {
            PublicKey key = publicKey();
            // PKCS#1 v1.5 padding takes 11 bytes of each block: a 2048-bit key gives 256-byte
            // blocks holding 245 bytes of text, so 600 bytes of text become three blocks and 768
            // bytes of output.
            byte[] out = crypt(Cipher.ENCRYPT_MODE, key, data.getBytes(StandardCharsets.UTF_8), blockSize(key) - 11);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts Base64 data made with the matching private key; UTF-8 result.
     */
    public static String decryptByPublic(String data) {
        PublicKey key = publicKey();
        try {
            byte[] in = Base64.decode(data, Base64.DEFAULT);
            // Each ciphertext block is exactly the modulus size, so here the block length is the
            // full 256 bytes for a 2048-bit key.
            return new String(crypt(Cipher.DECRYPT_MODE, key, in, blockSize(key)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("RSA decrypt failed", e);
        }
    }

    private static int blockSize(PublicKey key) {
        return ((RSAPublicKey) key).getModulus().bitLength() / 8;
    }

    private static byte[] crypt(int mode, PublicKey key, byte[] input, int block) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // doFinal leaves the cipher ready for the next block, so one init serves the whole input;
        // empty input gives an empty result.
        for (int off = 0; off < input.length; off += block) {
            out.write(cipher.doFinal(input, off, Math.min(block, input.length - off)));
        }
        return out.toByteArray();
    }
}
