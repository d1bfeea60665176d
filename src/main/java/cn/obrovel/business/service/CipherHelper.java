/*
 * Encrypts and decrypts strings with a CryptoHelper built once from a key returned by native code,
 * held in a lazily created singleton. Empty input gives "" in both directions, and decryption
 * falls back to returning its input.
 */
package cn.obrovel.business.service;

import android.text.TextUtils;

import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.CryptoHelper;

import java.io.UnsupportedEncodingException;

/**
 * 加密工具类
 */
public class CipherHelper {

    private static CipherHelper instance;
    private final CryptoHelper cipher;

    public static CipherHelper getInstance() {
        if (instance == null) {
            instance = new CipherHelper();
        }
        return instance;
    }

    private CipherHelper() {
        String key = new Myjni().secretKeyFromNative();
        // The key string is turned into bytes with the platform default charset; a null key is
        // passed to CryptoHelper as null.
        byte[] keys = key == null ? null : key.getBytes();
        cipher = new CryptoHelper(keys);
    }


    /**
     * 加密
     */
    public String encrypt(String input) {
        if (TextUtils.isEmpty(input))
            return "";


        // Stays an empty array only if UTF-8 encoding throws, in which case an empty array is
        // encrypted.
        byte[] bytes = new byte[0];
        try {
            bytes = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Locks on the shared cipher so only one encryption runs at a time.
        synchronized (cipher) {
            return cipher.encrypt(bytes);
        }
    }

    /**
     * 加密
     */
    public String encrypt(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return "";

        synchronized (cipher) {
            return cipher.encrypt(bytes);
        }
    }

    /**
     * 解密
     * 如果解密出现问题则返回原字符串，非空字符串的返回结果都不为 null
     */
    public String decrypt(String s) {
        if (TextUtils.isEmpty(s))
            return "";

        String res = null;
        try {
            res = cipher.decrypt(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any exception or empty result returns the input unchanged, so decrypt("abc") yields
        // "abc" when "abc" is not valid ciphertext.
        return TextUtils.isEmpty(res) ? s : res;
    }

}
