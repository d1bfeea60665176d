/*
 * Computes MD5 digests of strings, byte arrays or whole files and renders them as 32-character
 * lowercase hex. Every method takes a fresh MessageDigest from getMd5Digest, so no digest state is
 * shared between calls. md5Swapped further permutes four characters of the hex result.
 */
package cn.j.guang.library.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f' };
    
    /**
     * 获取新的MD5 MessageDigest
     * 
     * @return 不支持MD5时返回null
     */
    public static MessageDigest getMd5Digest() {
        // Returns null when MD5 is unavailable, after printing the error.
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            System.err.println(Md5Utils.class.getName() + "初始化失败，MessageDigest不支持MD5Util。");
            ex.printStackTrace();
        }
        return md5;
    }

    /** 计算文件的MD5 */
    public static String md5File(File file) throws IOException {
        MessageDigest md5 = getMd5Digest();
        FileInputStream fis = new FileInputStream(file);
        try {
            FileChannel ch = fis.getChannel();
            // Maps the whole file read-only, from offset 0 to its current length, and feeds the
            // buffer to the digest in one call; the stream is closed in finally whether hashing
            // succeeds or throws.
            MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            md5.update(byteBuffer);
            return toHex(md5.digest());
        } finally {
            fis.close();
        }
    }

    /** 默认转字符串进行32位Md5加密 */
    public static String md5(String s) {
        String str = s == null ? "" : s;
        // getBytes uses the platform default charset, so non-ASCII input is hashed as that
        // charset's bytes.
        return md5(str.getBytes());
    }

    public static String md5Swapped(String s) {
        String str = s == null ? "" : s;
        String md5 = md5(str.getBytes());
        // 交换 0 和 5
        char[] c = md5.toCharArray();
        char temp = c[0];
        c[0] = c[5];
        c[5] = temp;
        // 交换 7 和 11
        temp = c[7];
        c[7] = c[11];
        c[11] = temp;
        md5 = new String(c);
        return md5;
    }

    /**
     * 对字节码进行32位（小写）Md5加密
     */
    public static String md5(byte[] bs) {
        MessageDigest md5 = getMd5Digest();
        md5.update(bs);
        return toHex(md5.digest());
    }

    /**
     * Converts an array of bytes into a lowercase hexadecimal string, two characters per byte, in order.
     */
    private static String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }

    private static String toHex(byte[] data, int off, int len) {
        // The buffer is pre-sized at two hex characters per byte in the range off to off + len.
        StringBuffer sb = new StringBuffer(len * 2);
        int n = off + len;

        for (int i = off; i < n; ++i) {
            appendHexByte(data[i], sb);
        }

        return sb.toString();
    }

    private static void appendHexByte(byte b, StringBuffer sb) {
        // The high nibble comes first: byte 0xAF (-81) widens to 0xFFFFFFAF, masking with 0xF0
        // gives 0xA0, and shifting gives 10, which is 'a'; the low nibble 15 gives 'f'.
        int hi = (b & 0xf0) >> 4;
        int lo = (b & 0xf);

        char c_hi = hexDigits[hi];
        char c_lo = hexDigits[lo];

        sb.append(c_hi);
        sb.append(c_lo);
    }

}
