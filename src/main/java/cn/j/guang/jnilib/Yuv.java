/*
 * Declares three native converters from a YUV byte frame of the given width and height into an int
 * pixel array supplied by the caller as rgbResult, backed by the 'yuv' library loaded when the
 * class initializes.
 */
package cn.j.guang.jnilib;

public class Yuv{

    public static native void YUVtoRBGABackCamera(byte[] yuv, int width, int height, int[] rgbResult);
    public static native void YUVtoARBG(byte[] yuv, int width, int height, int[] rgbResult);
    public static native void YUVtoRBGA(byte[] yuv, int width, int height, int[] rgbResult);
    
    // 加载 'yuv' 原生库
    static {
        System.loadLibrary("yuv");
    }
}
