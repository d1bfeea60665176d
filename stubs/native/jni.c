/*
 * Stand-in for the app's native libraries (libjni, libskey) and FFmpeg's libARM_ARCH, one source that build.sh builds
 * as all three: the natives of cn.j.guang.jnilib.Myjni that the app calls (those of Yuv and the matting ones are called
 * by nothing) and ArmArchHelper's. The three-point affine transform is plain arithmetic and is done for real.
 * Face detection is a plain rule, not face recognition: the face is the bounding box of the picture's skin-toned pixels
 * when they make a large enough blob, with the eyes and mouth placed in proportion inside it (see skin_box); a picture
 * without such a region has no face. The face change and blend natives change nothing: their result is the photo
 * handed in, unchanged (doChangeFace*, getPicForChangeFace: the face photo; getPicForMany: the last composite).
 * Everything else is a plain stand-in: images and files are left as they are (a photo filter writes its source
 * unchanged), nothing is decrypted (a plain zip of stored entries is unpacked), and no secret key is made
 * (secretKeyFromNative returns null).
 * As libARM_ARCH, ArmArchHelper's cpuArchFromJNI answers the ABI that the phone reports.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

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

/* ---- face change: preChangeFace gives the eye and mouth points of the face found (see face_points) and 0 as
   its last value, or only -1 when there is no face; the change itself hands back the face photo unchanged ---- */

static int face_points(JNIEnv *env, jstring img, int out[11]);
static void copy_file(JNIEnv *env, jstring a, jstring b);

JNIEXPORT jfloatArray JNICALL Java_cn_j_guang_jnilib_Myjni_preChangeFace(JNIEnv *env, jclass c, jstring src, jstring model, jstring folder) {
    int f[11], found = face_points(env, src, f) && f[10];
    float v[7] = {-1};
    for (int i = 0; found && i < 7; i++) v[i] = i < 6 ? (float) f[i] : 0;
    jfloatArray out = (*env)->NewFloatArray(env, found ? 7 : 1);
    if (out != NULL) (*env)->SetFloatArrayRegion(env, out, 0, found ? 7 : 1, v);
    return out;
}

static jint change_face(JNIEnv *env, jstring src, jstring out) {
    copy_file(env, src, out);
    const char *p = out == NULL ? NULL : (*env)->GetStringUTFChars(env, out, NULL);
    struct stat st;
    int ok = p != NULL && stat(p, &st) == 0 && st.st_size > 0;
    if (p != NULL) (*env)->ReleaseStringUTFChars(env, out, p);
    return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_cn_j_guang_jnilib_Myjni_doChangeFaceWithCosmetics(JNIEnv *env, jclass c, jstring s1, jstring m1, jfloatArray i1, jstring bg, jstring m2, jfloatArray i2, jstring out, jintArray style) { return change_face(env, s1, out); }

/* ---- FFmpeg's ArmArchHelper: the CPU's architecture, which its caller tests for "v7" (and "-neon"); here the ABI
   that the phone reports (Build.CPU_ABI, armeabi-v7a when the caller asks) ---- */

JNIEXPORT jstring JNICALL Java_com_github_hiteshsondhi88_libffmpeg_ArmArchHelper_cpuArchFromJNI(JNIEnv *env, jobject thiz) {
    jclass build = (*env)->FindClass(env, "android/os/Build");
    return build == NULL ? NULL : (*env)->GetStaticObjectField(env, build, (*env)->GetStaticFieldID(env, build, "CPU_ABI", "Ljava/lang/String;"));
}

/* ---- no key is made ---- */

JNIEXPORT jstring JNICALL Java_cn_j_guang_jnilib_Myjni_secretKeyFromNative(JNIEnv *env, jobject thiz) { return NULL; }

/* ---- face detection and photo effects ---- */

/* The picture's pixels (ARGB ints), decoded by the platform's own BitmapFactory; NULL when it can't be read. */
static jint *decode_pixels(JNIEnv *env, jstring img, int *w, int *h) {
    jclass bf = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jobject bm = bf == NULL ? NULL : (*env)->CallStaticObjectMethod(env, bf,
            (*env)->GetStaticMethodID(env, bf, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;"), img);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (bm == NULL) return NULL;
    jclass bc = (*env)->GetObjectClass(env, bm);
    *w = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    *h = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jintArray arr = (*env)->NewIntArray(env, *w * *h);
    jint *px = arr == NULL ? NULL : malloc(sizeof(jint) * *w * *h);
    if (px == NULL) return NULL;
    (*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), arr, 0, *w, 0, 0, *w, *h);
    (*env)->GetIntArrayRegion(env, arr, 0, *w * *h, px);
    return px;
}

/* The face box (x, y, width, height): the bounding box of the skin-toned pixels (opaque, R > 95, G > 40, B > 20,
   R at least 15 above G, R above B, a spread of more than 15) when they are at least a twentieth of the picture
   and fill at least half of their box. Returns 0 when there is no such region. */
static int skin_box(const jint *px, int w, int h, int box[4]) {
    int x0 = w, y0 = h, x1 = -1, y1 = -1;
    long n = 0;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            uint32_t c = (uint32_t) px[y * w + x];
            int a = c >> 24, r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255, lo = g < b ? g : b;
            if (a < 128 || r <= 95 || g <= 40 || b <= 20 || r - g <= 15 || r <= b || r - lo <= 15) continue;
            n++;
            if (x < x0) x0 = x;
            if (x > x1) x1 = x;
            if (y < y0) y0 = y;
            if (y > y1) y1 = y;
        }
    }
    if (n == 0 || n * 20 < (long) w * h || n * 2 < (long) (x1 - x0 + 1) * (y1 - y0 + 1)) return 0;
    box[0] = x0; box[1] = y0; box[2] = x1 - x0 + 1; box[3] = y1 - y0 + 1;
    return 1;
}

/* out: left eye, right eye and mouth (x, y each), the face box (x, y, width, height), and 1 when a face was found.
   The eyes stand at 30% and 70% across the box and 40% down, the mouth half across and 75% down. Without a face
   the box is the whole picture (the callers still place the photo by the points) and the flag is 0.
   Returns 0 when the picture can't be read. */
static int face_points(JNIEnv *env, jstring img, int out[11]) {
    int w = 0, h = 0, box[4];
    jint *px = img == NULL ? NULL : decode_pixels(env, img, &w, &h);
    if (px == NULL) return 0;
    out[10] = skin_box(px, w, h, box);
    free(px);
    if (!out[10]) { box[0] = 0; box[1] = 0; box[2] = w; box[3] = h; }
    out[0] = box[0] + box[2] * 30 / 100; out[1] = box[1] + box[3] * 40 / 100;
    out[2] = box[0] + box[2] * 70 / 100; out[3] = out[1];
    out[4] = box[0] + box[2] / 2; out[5] = box[1] + box[3] * 75 / 100;
    for (int i = 0; i < 4; i++) out[6 + i] = box[i];
    return 1;
}

JNIEXPORT jintArray JNICALL Java_cn_j_guang_jnilib_Myjni_faceDetectForAndroidL(JNIEnv *env, jobject thiz, jstring img, jstring model) {
    int r[11];
    if (!face_points(env, img, r)) return NULL;
    jintArray out = (*env)->NewIntArray(env, 11);
    if (out != NULL) (*env)->SetIntArrayRegion(env, out, 0, 11, r);
    return out;
}
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_getPicForChangeFace(JNIEnv *env, jobject thiz, jstring src, jstring model, jstring save, jintArray rect, jintArray extra) { copy_file(env, src, save); }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_getPicForMany(JNIEnv *env, jobject thiz, jstring mask, jstring src, jstring bg, jstring out, jintArray pos, jint count) { copy_file(env, src, out); }
JNIEXPORT jstring JNICALL Java_cn_j_guang_jnilib_Myjni_getFilterList(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
/* The photo filters leave the picture as it is: the source file is written to the destination unchanged. */
static void copy_file(JNIEnv *env, jstring a, jstring b) {
    if (a == NULL || b == NULL) return;
    const char *src = (*env)->GetStringUTFChars(env, a, NULL), *dst = (*env)->GetStringUTFChars(env, b, NULL);
    FILE *in = fopen(src, "rb"), *out = in ? fopen(dst, "wb") : NULL;
    char buf[8192];
    size_t n;
    while (out && (n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
    if (out) fclose(out);
    if (in) fclose(in);
    (*env)->ReleaseStringUTFChars(env, a, src);
    (*env)->ReleaseStringUTFChars(env, b, dst);
}
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1ZR(JNIEnv *env, jobject thiz, jstring a, jstring b) { copy_file(env, a, b); }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1YJMY(JNIEnv *env, jobject thiz, jstring a, jstring b) { copy_file(env, a, b); }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1LM(JNIEnv *env, jobject thiz, jstring a, jstring b) { copy_file(env, a, b); }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1YT(JNIEnv *env, jobject thiz, jstring a, jstring b) { copy_file(env, a, b); }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1RG(JNIEnv *env, jobject thiz, jstring a, jstring b) { copy_file(env, a, b); }
JNIEXPORT void JNICALL Java_cn_j_guang_jnilib_Myjni_filter_1TM(JNIEnv *env, jobject thiz, jstring a, jstring b) { copy_file(env, a, b); }

/* ---- resource packages: a plain zip archive whose entries are stored (not compressed, not encrypted) is
   unpacked into dst for real; an encrypted or compressed entry, or no zip at all, is refused with -1 ---- */

static uint32_t le(const uint8_t *p, int n) { uint32_t v = 0; while (n--) v = v << 8 | p[n]; return v; }

static int unzip_stored(const char *src, const char *dst) {
    FILE *f = fopen(src, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    uint8_t *z = n > 22 ? malloc(n) : NULL;
    int ok = z && fread(z, 1, n, f) == (size_t) n;
    fclose(f);
    long e = n - 22; /* the end of central directory record */
    while (ok && e >= 0 && le(z + e, 4) != 0x06054b50) e--;
    if (!ok || e < 0) { free(z); return -1; }
    mkdir(dst, 0755);
    long cd = le(z + e + 16, 4);
    int ret = 0;
    for (uint32_t i = 0, count = le(z + e + 10, 2); i < count && ret == 0; i++) {
        const uint8_t *h = z + cd;
        if (cd + 46 > n || le(h, 4) != 0x02014b50) { ret = -1; break; }
        uint32_t flags = le(h + 8, 2), method = le(h + 10, 2), size = le(h + 20, 4);
        uint32_t nlen = le(h + 28, 2), local = le(h + 42, 4);
        char path[4096];
        snprintf(path, sizeof path, "%s/%.*s", dst, (int) nlen, (const char *) h + 46);
        cd += 46 + nlen + le(h + 30, 2) + le(h + 32, 2);
        if ((flags & 1) || method != 0 || strstr(path, "..")) { ret = -1; break; }
        for (char *s = path + strlen(dst) + 1; *s; s++) if (*s == '/') { *s = 0; mkdir(path, 0755); *s = '/'; }
        if (path[strlen(path) - 1] == '/') continue; /* a folder */
        long data = (long) local + 30 + le(z + local + 26, 2) + le(z + local + 28, 2);
        FILE *o = data + size <= n ? fopen(path, "wb") : NULL;
        if (!o || fwrite(z + data, 1, size, o) != size) ret = -1;
        if (o) fclose(o);
    }
    free(z);
    return ret;
}

JNIEXPORT jint JNICALL Java_cn_j_guang_jnilib_Myjni_unzEncryptedFiles(JNIEnv *env, jclass c, jstring src, jstring dst) {
    if (src == NULL || dst == NULL) return -1;
    const char *s = (*env)->GetStringUTFChars(env, src, NULL), *d = (*env)->GetStringUTFChars(env, dst, NULL);
    int ret = unzip_stored(s, d);
    (*env)->ReleaseStringUTFChars(env, src, s);
    (*env)->ReleaseStringUTFChars(env, dst, d);
    return ret;
}
