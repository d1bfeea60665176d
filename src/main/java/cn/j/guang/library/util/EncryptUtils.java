/*
 * Encodes header values as the URL-safe Base64 of their UTF-8 bytes on one line; null gives an
 * empty string.
 */
package cn.j.guang.library.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class EncryptUtils {

    /** Encodes a header value (URL-safe Base64 of its UTF-8 bytes) so it is plain ASCII. */
    public static String encrypt(String value) {
        if (value == null) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
