package cn.j.guang.library.util;

/**
 * The bitmap helpers of ImageUtils under the name the share code uses.
 */
public class BitmapUtils extends ImageUtils {
}
