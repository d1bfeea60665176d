package cn.j.guang.library.util;

import java.io.Closeable;

public class IoUtils {

    /** Closes c, ignoring a null stream and any error. */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static void close(Closeable c) {
        closeQuietly(c);
    }
}
