/*
 * Declares the Java side of the native 'skey' library and adds two small Java wrappers around it.
 * The native calls cover matting (alpha masks, tracking, background merges), affine transforms,
 * face swapping, face detection, image filters, a key lookup and the unpacking of encrypted
 * archive files. The long handler returned by CArMattingConstruct is the first argument of the
 * other CArMatting methods and is finally passed to CArMattingDestruct. detectFace copies the
 * native detection result into caller arrays. decryptFiles unpacks the archive and then adds a
 * .nomedia marker to the destination folder.
 */
package cn.j.guang.jnilib;

import cn.j.guang.library.util.ImageUtils;

import java.io.File;

public class Myjni {
    /**
     * Each static synchronized native locks the Myjni class, so only one of these static calls
     * runs at a time. The unsynchronized instance natives further down do not take that lock.
     */
    public static synchronized native void CArMattingCalcAlphaYuv(long handler, byte[] data, float[] alpha,
                                                                  int width, int height);
    public static synchronized native int[] CArMattingTrackYuv(long handler, byte[] data, float[] alpha,
                                                               int width, int height);

    public static synchronized native void CArMattingCalcAlphaBgr(long handler, int[] data, float[] alpha);

    public static synchronized native int[] CArMattingCalcAlphaRgba(long handler, int[] data, float[] alpha);
    
    public static synchronized native void GlbGetAffineTransform(float[] point, float[] srcpoint, float[] affineMat);
    public static synchronized native float[] GlbGetAffineTransformNew(float[] point, float[] srcpoint);
    
    /**
     * Builds the native matting state for the given alpha size and returns it as an opaque long
     * that the caller must keep for the later CArMatting calls.
     */
    public static synchronized native long CArMattingConstruct(int alphaWidth, int alphaHeight);
    public static synchronized native int CArMattingInitCodec(long handler, String path, float version);
    public static synchronized native void CArMattingDestruct(long handler);
    public static synchronized native int[] CArMattingDoYuvToAbgrTest(long handler, byte[] data, float[] alpha,int width, int height);
    public static synchronized native int[] CArMattingMergeBgPathBgr(long handler, int[] data, String path);
    public static synchronized native int[] CArMattingGetAlpha(long handler);
    public static synchronized native int CArMattingDoCodec(long handler,int[] data);
    

    public static synchronized native int[] doCalcAlphaRGB(int[] iPixel, int width, int height, float[] alpha);
    public static synchronized native int[] doMergeBgPath(int[] iPixel, int[] bgrPixels, int width, int height, String bgrPath);


    public static synchronized native float[] preChangeFace(String src1Path, String src1ModePath, String src1Folder);
    public static synchronized native int doChangeFace(
        String src1Path, String src1ModePath, float[] src1Info,
        String bgPath, String src2ModePath, float[] src2Info, String outputPath);
    public static synchronized native int doChangeFaceWithCosmetics(
            String src1Path, String src1ModePath, float[] src1Info,
            String bgPath, String src2ModePath, float[] src2Info, String outputPath, int[] style);

    /**
     * 从Native获取密钥
     */
    public synchronized native String secretKeyFromNative();


    /**
     * Preconditions: face_box needs room for 6 ints and extra_box for 4, otherwise
     * System.arraycopy throws IndexOutOfBoundsException. When the native result is null or not
     * exactly 11 long, false is returned and neither array is touched.
     */
    public boolean detectFace(String img_path, String model_path, int[] face_box, int[] extra_box) {
        int[] res = faceDetectForAndroidL(img_path, model_path);
        // 结果共11位：前6位拷入face_box，随后4位拷入extra_box，最后一位为检测标志
        if(res == null || res.length <= 0 || res.length != 11) {
            return false;
        }else{
            System.arraycopy(res, 0, face_box, 0, 6);
            System.arraycopy(res, 6, extra_box, 0, 4);
            // Index 10 is the detection flag: any nonzero value gives true, 0 gives false even
            // though both boxes were already filled.
            return (res[res.length - 1] != 0);
        }

    }

    public native int[] faceDetectForAndroidL(String img_path, String model_path);

    public native void getPic(String img_path, String bg_path, String mask_path, String save_path, int w, int h,
                              int x, int y, int degree, int is_flip);

    public native void getPicForChangeFace(String srcPath, String modelPath, String savePath, int[] face_rect, int[] extra_box);

    @Deprecated
    public native void getPicForMany(String mask_path, String srcPath, String srcBg, String outPath, int[] positions,
                                     int count);

    public native String getFilterList();

    public native void filter_ZR(String src_filter, String dst_bp);

    public native void filter_YJMY(String src_filter, String dst_bg);

    public native void filter_LM(String src_filter, String dst_bp);

    public native void filter_YT(String src_filter, String dst_bg);

    public native void filter_RG(String src_filter, String dst_bg);

    public native void filter_TM(String src_filter, String dst_bg);

    /**
     * 文件解压
     */
    public static int decryptFiles(String srcPath, String dstPath) {
        // The .nomedia file is created whatever ret holds, so it is also written when the native
        // unpacking reports a failure code.
        int ret = unzEncryptedFiles(srcPath, dstPath);
        ImageUtils.createNoMediaFile(dstPath);
        return ret;
    }

    /**
     * Converts both files to absolute paths and delegates to the String overload.
     */
    public static int decryptFiles(File srcPath, File dstPath) {
        new Myjni();
        return decryptFiles(srcPath.getAbsolutePath(), dstPath.getAbsolutePath());
    }
    
    public static synchronized native int unzEncryptedFiles(String srcPath, String dstPath);

    // 加载 'skey' 原生库
    static {
        // Runs once, when the class is first initialized; if the library cannot be loaded,
        // loadLibrary throws UnsatisfiedLinkError and none of the natives here can be called.
        System.loadLibrary("skey");
    }
}
