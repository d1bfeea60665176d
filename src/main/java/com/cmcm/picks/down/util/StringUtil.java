/*
 * Divides by 1048576.0 as a double, so 1572864 bytes gives 1.5.
 */
package com.cmcm.picks.down.util;

/**
 * Sizes for the storage checks, which count in megabytes.
 */
public class StringUtil {
    /** Bytes as megabytes. */
    public static double getSize(long bytes) {
        return bytes / (1024.0 * 1024.0);
    }
}
