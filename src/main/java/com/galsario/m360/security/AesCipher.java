package com.galsario.m360.security;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB with PKCS5 padding. The key is the given bytes cut or zero-padded to the given bit
 * length.
 */
public class AesCipher {

    private final SecretKeySpec key;

    public AesCipher(byte[] key, int bits) {
        this.key = new SecretKeySpec(Arrays.copyOf(key, bits / 8), "AES");
    }

    /**
     * Decrypts Base64 text and returns it as UTF-8.
     */
    public String decrypt(String base64) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] plain = cipher.doFinal(Base64.decode(base64, Base64.DEFAULT));
        return new String(plain, Charset.forName("UTF-8"));
    }
}
