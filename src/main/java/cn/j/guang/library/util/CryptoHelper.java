/*
 * Turns bytes into Base64 AES cipher text and back, using one key that is fixed at construction.
 * The constructor fits the key to an AES length. encrypt and decrypt each build a fresh Cipher, so
 * calls share no mutable state.
 */
package cn.j.guang.library.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the given key; cipher text travels as Base64. A key that is not
 * 16, 24 or 32 bytes long is reduced to its 16-byte MD5. With no key (null) nothing is
 * enciphered: encrypt hands the text back as it is, and decrypt fails (its callers then keep the input).
 */
public class CryptoHelper {
    private final SecretKeySpec key;

    public CryptoHelper(byte[] key) {
        byte[] k = key;
        // A 20-byte key, for example, becomes its 16-byte MD5 digest, which gives AES-128; null
        // skips this step and leaves the key unset.
        if (k != null && k.length != 16 && k.length != 24 && k.length != 32) {
            try {
                k = MessageDigest.getInstance("MD5").digest(key);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        this.key = k == null ? null : new SecretKeySpec(k, "AES");
    }

    public String encrypt(byte[] plain) {
        // The plain bytes are read as UTF-8, so the output is only readable text when the input
        // was.
        if (key == null) return new String(plain, java.nio.charset.StandardCharsets.UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), "UTF-8");
    }
}
