/*
 * Stand-in for the app's native libraries (libjni, libskey, libyuv): the natives of cn.j.guang.jnilib.Myjni and Yuv.
 * YUV (NV21) to RGB conversion and the three-point affine transform are plain arithmetic and are done for real.
 * Everything else is a plain stand-in: no face is found, images and files are left as they are, nothing is
 * decrypted, and no secret key is made (secretKeyFromNative returns null).
 */
#include <jni.h>
#include <stdint.h>

/* ---- YUV (NV21: Y plane, then interleaved V/U at half resolution) to RGB, BT.601 ---- */

static int clamp255(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

static void nv21_pixel(const uint8_t *yuv, int width, int height, int x, int y, int *r, int *g, int *b) {
    int c = (int) yuv[y * width + x] - 16;
    const uint8_t *vu = yuv + width * height + (y >> 1) * width + (x & ~1);
    int e = (int) vu[0] - 128; /* V */
    int d = (int) vu[1] - 128; /* U */
    if (c < 0) c = 0;
    *r = clamp255((298 * c + 409 * e + 128) >> 8);
    *g = clamp255((298 * c - 100 * d - 208 * e + 128) >> 8);
    *b = clamp255((298 * c + 516 * d + 128) >> 8);
}

enum layout { ARGB, RGBA_BYTES, ABGR };

static jint pack(int r, int g, int b, enum layout l) {
    switch (l) {
        case ARGB: return (jint) (0xff000000u | (uint32_t) r << 16 | (uint32_t) g << 8 | (uint32_t) b);
        /* bytes R, G, B, A in memory on a little-endian machine, as GL_RGBA reads an int buffer */
        case RGBA_BYTES:
        case ABGR:
        default: return (jint) (0xff000000u | (uint32_t) b << 16 | (uint32_t) g << 8 | (uint32_t) r);
    }
}

/* Converts a width x height NV21 frame into out (width * height ints); rotate90 turns it clockwise,
   so the picture is then height wide and width tall. Returns 0, or -1 when the arrays are too small. */
static int convert(JNIEnv *env, jbyteArray yuvArr, jint width, jint height, jintArray outArr, enum layout l, int rotate90) {
    if (yuvArr == NULL || outArr == NULL || width <= 0 || height <= 0) return -1;
    jsize need = width * height;
    if ((*env)->GetArrayLength(env, yuvArr) < need * 3 / 2 || (*env)->GetArrayLength(env, outArr) < need) return -1;
    jbyte *yuv = (*env)->GetByteArrayElements(env, yuvArr, NULL);
    jint *out = (*env)->GetIntArrayElements(env, outArr, NULL);
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int r, g, b;
            nv21_pixel((const uint8_t *) yuv, width, height, x, y, &r, &g, &b);
            int idx = rotate90 ? x * height + (height - 1 - y) : y * width + x;
            out[idx] = pack(r, g, b, l);
        }
    }
    (*env)->ReleaseByteArrayElements(env, yuvArr, yuv, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, outArr, out, 0);
    return 0;
}

/* Back camera frames come turned: this also turns the picture clockwise by 90 degrees. */
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Yuv_YUVtoRBGABackCamera(JNIEnv *env, jclass c, jbyteArray yuv, jint w, jint h, jintArray out) {
    convert(env, yuv, w, h, out, RGBA_BYTES, 1);
}

JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Yuv_YUVtoARBG(JNIEnv *env, jclass c, jbyteArray yuv, jint w, jint h, jintArray out) {
    convert(env, yuv, w, h, out, ARGB, 0);
}

JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Yuv_YUVtoRBGA(JNIEnv *env, jclass c, jbyteArray yuv, jint w, jint h, jintArray out) {
    convert(env, yuv, w, h, out, RGBA_BYTES, 0);
}

JNIEXPORT jintArray JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingDoYuvToAbgrTest(JNIEnv *env, jclass c, jlong handler, jbyteArray data, jfloatArray alpha, jint w, jint h) {
    if (w <= 0 || h <= 0) return NULL;
    jintArray out = (*env)->NewIntArray(env, w * h);
    if (out == NULL || convert(env, data, w, h, out, ABGR, 0) != 0) return NULL;
    return out;
}

/* ---- affine transform mapping three points onto three others (row-major 2x3: x' = m0 x + m1 y + m2, y' = m3 x + m4 y + m5) ---- */

static void affine3(const float *p, const float *q, float *m) {
    double x0 = p[0], y0 = p[1], x1 = p[2], y1 = p[3], x2 = p[4], y2 = p[5];
    double det = x0 * (y1 - y2) - y0 * (x1 - x2) + (x1 * y2 - x2 * y1);
    if (det == 0) { /* the points are on one line: no map is defined, keep them where they are */
        m[0] = 1; m[1] = 0; m[2] = 0; m[3] = 0; m[4] = 1; m[5] = 0;
        return;
    }
    for (int row = 0; row < 2; row++) {
        double u0 = q[row], u1 = q[2 + row], u2 = q[4 + row];
        /* solve a x_i + b y_i + c = u_i by Cramer's rule */
        double a = (u0 * (y1 - y2) - y0 * (u1 - u2) + (u1 * y2 - u2 * y1)) / det;
        double b = (x0 * (u1 - u2) - u0 * (x1 - x2) + (x1 * u2 - x2 * u1)) / det;
        double cc = (x0 * (y1 * u2 - y2 * u1) - y0 * (x1 * u2 - x2 * u1) + u0 * (x1 * y2 - x2 * y1)) / det;
        m[row * 3] = (float) a; m[row * 3 + 1] = (float) b; m[row * 3 + 2] = (float) cc;
    }
}

static int read6(JNIEnv *env, jfloatArray arr, float *dst) {
    if (arr == NULL || (*env)->GetArrayLength(env, arr) < 6) return -1;
    (*env)->GetFloatArrayRegion(env, arr, 0, 6, dst);
    return 0;
}

JNIEXPORT jfloatArray JNICALL Java_cn_j_guang_jnilib_Myjni_GlbGetAffineTransformNew(JNIEnv *env, jclass c, jfloatArray point, jfloatArray srcpoint) {
    float p[6], q[6], m[6];
    if (read6(env, point, p) || read6(env, srcpoint, q)) return NULL;
    affine3(p, q, m);
    jfloatArray out = (*env)->NewFloatArray(env, 6);
    if (out != NULL) (*env)->SetFloatArrayRegion(env, out, 0, 6, m);
    return out;
}

JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_GlbGetAffineTransform(JNIEnv *env, jclass c, jfloatArray point, jfloatArray srcpoint, jfloatArray affineMat) {
    float p[6], q[6], m[6];
    if (read6(env, point, p) || read6(env, srcpoint, q) || affineMat == NULL || (*env)->GetArrayLength(env, affineMat) < 6) return;
    affine3(p, q, m);
    (*env)->SetFloatArrayRegion(env, affineMat, 0, 6, m);
}

/* ---- matting: no model, so no matte is made and pixels are handed back unchanged ---- */

JNIEXPORT jlong JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingConstruct(JNIEnv *env, jclass c, jint aw, jint ah) { return 0; }
JNIEXPORT jint JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingInitCodec(JNIEnv *env, jclass c, jlong h, jstring path, jfloat version) { return -1; }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingDestruct(JNIEnv *env, jclass c, jlong h) { }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingCalcAlphaYuv(JNIEnv *env, jclass c, jlong h, jbyteArray data, jfloatArray alpha, jint w, jint ht) { }
JNIEXPORT jintArray JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingTrackYuv(JNIEnv *env, jclass c, jlong h, jbyteArray data, jfloatArray alpha, jint w, jint ht) { return NULL; }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingCalcAlphaBgr(JNIEnv *env, jclass c, jlong h, jintArray data, jfloatArray alpha) { }
JNIEXPORT jintArray JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingCalcAlphaRgba(JNIEnv *env, jclass c, jlong h, jintArray data, jfloatArray alpha) { return data; }
JNIEXPORT jintArray JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingMergeBgPathBgr(JNIEnv *env, jclass c, jlong h, jintArray data, jstring path) { return data; }
JNIEXPORT jintArray JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingGetAlpha(JNIEnv *env, jclass c, jlong h) { return NULL; }
JNIEXPORT jint JNICALL Java_cn_j_guang_jnilib_Myjni_CArMattingDoCodec(JNIEnv *env, jclass c, jlong h, jintArray data) { return -1; }
JNIEXPORT jintArray JNICALL Java_cn_j_guang_jnilib_Myjni_doCalcAlphaRGB(JNIEnv *env, jclass c, jintArray px, jint w, jint h, jfloatArray alpha) { return px; }
JNIEXPORT jintArray JNICALL Java_cn_j_guang_jnilib_Myjni_doMergeBgPath(JNIEnv *env, jclass c, jintArray px, jintArray bg, jint w, jint h, jstring path) { return px; }

/* ---- face change: no face is found (result code -1 as the last and only value), nothing is made ---- */

JNIEXPORT jfloatArray JNICALL Java_cn_j_guang_jnilib_Myjni_preChangeFace(JNIEnv *env, jclass c, jstring src, jstring model, jstring folder) {
    float code = -1;
    jfloatArray out = (*env)->NewFloatArray(env, 1);
    if (out != NULL) (*env)->SetFloatArrayRegion(env, out, 0, 1, &code);
    return out;
}

JNIEXPORT jint JNICALL Java_cn_j_guang_jnilib_Myjni_doChangeFace(JNIEnv *env, jclass c, jstring s1, jstring m1, jfloatArray i1, jstring bg, jstring m2, jfloatArray i2, jstring out) { return -1; }
JNIEXPORT jint JNICALL Java_cn_j_guang_jnilib_Myjni_doChangeFaceWithCosmetics(JNIEnv *env, jclass c, jstring s1, jstring m1, jfloatArray i1, jstring bg, jstring m2, jfloatArray i2, jstring out, jintArray style) { return -1; }

/* ---- no key is made ---- */

JNIEXPORT jstring JNICALL Java_cn_j_guang_jnilib_Myjni_secretKeyFromNative(JNIEnv *env, jobject thiz) { return NULL; }

/* ---- face detection and photo effects: no face, no file written ---- */

JNIEXPORT jintArray JNICALL Java_cn_j_guang_jnilib_Myjni_faceDetectForAndroidL(JNIEnv *env, jobject thiz, jstring img, jstring model) { return NULL; }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_getPic(JNIEnv *env, jobject thiz, jstring img, jstring bg, jstring mask, jstring save, jint w, jint h, jint x, jint y, jint degree, jint flip) { }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_getPicForChangeFace(JNIEnv *env, jobject thiz, jstring src, jstring model, jstring save, jintArray rect, jintArray extra) { }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_getPicForMany(JNIEnv *env, jobject thiz, jstring mask, jstring src, jstring bg, jstring out, jintArray pos, jint count) { }
JNIEXPORT jstring JNICALL Java_cn_j_guang_jnilib_Myjni_getFilterList(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1ZR(JNIEnv *env, jobject thiz, jstring a, jstring b) { }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1YJMY(JNIEnv *env, jobject thiz, jstring a, jstring b) { }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1LM(JNIEnv *env, jobject thiz, jstring a, jstring b) { }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1YT(JNIEnv *env, jobject thiz, jstring a, jstring b) { }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1RG(JNIEnv *env, jobject thiz, jstring a, jstring b) { }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1TM(JNIEnv *env, jobject thiz, jstring a, jstring b) { }

/* ---- encrypted resource packages are not opened ---- */

JNIEXPORT jint JNICALL Java_cn_j_guang_jnilib_Myjni_unzEncryptedFiles(JNIEnv *env, jclass c, jstring src, jstring dst) { return -1; }
