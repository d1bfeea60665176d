/*
 * Uses Android's Base64 with NO_WRAP. UTF-8 support is required on every Java platform, so the
 * unchecked rethrow is not expected to run.
 */
package com.cmcm.picks.down.util;

/**
 * Base64 of a text's UTF-8 bytes, on one line.
 */
public class Base64 {
    public static String encode(String text) {
        try {
            return android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
