/*
 * Stand-in for the SDK's native crypto library, a JNI library that can't be had here. It does
 * the same jobs with standard javax.crypto: an AES key for the session, AES of a request body
 * under that key, and a SHA-256 digest as the request's sign.
 */
package com.dianshua.paysdk.jni;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class DSSDKNativeSupport {
    /**
     * The cipher both sides use; the server stand-in decrypts with it.
     */
    public static final String CIPHER = "AES/ECB/PKCS5Padding";

    private static DSSDKNativeSupport instance;

    private final SecretKey key;

    private DSSDKNativeSupport() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            key = generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized DSSDKNativeSupport getInstance() {
        if (instance == null) {
            instance = new DSSDKNativeSupport();
        }
        return instance;
    }

    /**
     * @return the session's AES key, Base64
     */
    public String getKey() {
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /**
     * @return the text encrypted with the session's key, Base64
     */
    public String getEncryptContent(String text) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the SHA-256 digest of the text, hex
     */
    public String getSignStr(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The sign of a body that goes as plain text: the same digest as getSignStr.
     */
    public String getSignEncryptContentStr(String text) {
        return getSignStr(text);
    }
}
