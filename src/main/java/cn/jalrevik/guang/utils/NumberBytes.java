/*
 * Converts longs and ints to and from fixed-size byte arrays in ByteBuffer's default big-endian
 * order.
 */
package cn.jalrevik.guang.utils;

import java.nio.ByteBuffer;

/**
 * Big-endian conversions between numbers and bytes, as used by the PCM cache files (a long takes
 * 8 bytes, an int 4).
 */
public class NumberBytes {

    public static byte[] longToBytes(long value) {
        // For example, 256 becomes 0,0,0,0,0,0,1,0, highest byte first.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static long bytesToLong(byte[] bytes) {
        // Reads only the first 8 bytes; a shorter array throws BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getLong();
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static int bytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }
}
