/*
 * Server side of the field cipher that stubs/native/upxdes.c (the stand-in for libupxdes) does on
 * the app side: AES-128-CBC, PKCS#5/7 padding, a random 16-byte IV put before the cipher text.
 * On the wire a value is the Base64 (standard alphabet, no line breaks) of IV || cipher text.
 */
package com.unionpay.stub.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class XDesCipher {
    public static final int KEY_LEN = 16;
    private static final int IV_LEN = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private XDesCipher() {
    }

    public static byte[] newKey() {
        byte[] key = new byte[KEY_LEN];
        RANDOM.nextBytes(key);
        return key;
    }

    public static String encrypt(byte[] key, String plain) {
        try {
            byte[] iv = new byte[IV_LEN];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LEN + body.length);
            System.arraycopy(body, 0, out, IV_LEN, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the value is not Base64 or does not decrypt under the key. */
    public static String decrypt(byte[] key, String value) {
        try {
            byte[] in = Base64.getDecoder().decode(value);
            if (in.length <= IV_LEN) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(in, 0, IV_LEN));
            return new String(cipher.doFinal(in, IV_LEN, in.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
