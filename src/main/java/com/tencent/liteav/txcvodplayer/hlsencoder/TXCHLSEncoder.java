package com.tencent.liteav.txcvodplayer.hlsencoder;

import android.text.TextUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Makes the overlay key and iv of a play-info request and encrypts them for the play-info server.
 */
public class TXCHLSEncoder {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The play-info server's RSA public key, X.509 encoded in Base64; unset by default. */
    private static String publicKey;

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    /** A fresh random 128-bit key as 32 hex digits. */
    public static String generateKey() {
        // Sixteen random bytes read as a positive number. The format pads with leading zeros, so
        // the result is always 32 hex digits, even when the first byte is 0.
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return String.format("%032x", new BigInteger(1, key));
    }

    /** RSA (PKCS#1) with the server's public key, URL-safe Base64; empty while no key is set. */
    public static String encrypt(String text) {
        // Callers get an empty string instead of an exception when no key is set or encryption
        // fails. A 2048-bit key takes at most 245 bytes of UTF-8 text, and longer text fails this
        // way. A key that is not valid Base64 throws IllegalArgumentException, which is not
        // caught.
        if (TextUtils.isEmpty(publicKey)) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            return "";
        }
    }
}
