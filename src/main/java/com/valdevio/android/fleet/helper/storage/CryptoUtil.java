package com.valdevio.android.fleet.helper.storage;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts log records: AES/GCM/NoPadding with a 128-bit tag, the key decoded from URL-safe
 * Base64 (16, 24 or 32 bytes), a random 12-byte IV written before the cipher text.
 */
public class CryptoUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Answers IV + cipher text; throws when the key is null, not Base64 or of no AES length. */
    public static byte[] encrypt(byte[] data, String base64UrlKey) throws GeneralSecurityException {
        if (base64UrlKey == null) throw new InvalidKeyException("no key");
        byte[] key;
        try {
            key = Base64.decode(base64UrlKey, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException("key is not URL-safe Base64", e);
        }
        if (key.length != 16 && key.length != 24 && key.length != 32) throw new InvalidKeyException("key of " + key.length + " bytes");
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] result = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(sealed, 0, result, iv.length, sealed.length);
        return result;
    }
}
