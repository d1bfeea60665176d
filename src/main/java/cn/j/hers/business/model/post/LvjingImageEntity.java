/*
 * Tracks one image through the editor as file paths: the original, a working copy made by prepare,
 * and optional filter, beauty and watermark results. The add and cancel callbacks fold an earlier
 * result into origin_copy_img_path. Adding a filter drops a beauty result and adding a beauty
 * result drops a filter, while a watermark is kept on top. getPreferedPath and getEditSrc choose
 * the top layer whose file exists; when a recorded file is gone they clear that layer and look
 * again. The watermark methods are synchronized and several fields are volatile.
 */
package cn.j.hers.business.model.post;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;

/**
 * 图片编辑数据结构
 */
public class LvjingImageEntity extends BaseEntity implements Cloneable {

    /**
     * getEditSrc skips the watermark layer for TYPE_SHUIYIN, the beauty layer for TYPE_MEIYAN and
     * the filter layer for TYPE_DEFAULT.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_MEIYAN = 1;
    public static final int TYPE_SHUIYIN = 2;

    public String id;
    /**
     * Set by the two-argument constructor through UrlSigner.generateUuid; the no-argument
     * constructor leaves it null.
     */
    public String uuid;
    /**
     * 图片路径
     */
    public String origin_img_path;
    public String origin_thumb_img_path;
    /**
     * Working copy that the layers fall back to. prepare sets it, and it is overwritten with the
     * earlier layer's file whenever a new filter, beauty or watermark result is added.
     */
    public String origin_copy_img_path;
    /**
     * 滤镜
     */
    public String lvjing_img_path;
    public String lvjing_thumb_img_path;
    public String lvjing_scaled_img_path;
    /**
     * 美颜
     */
    public String meiyan_img_path;

    /**
     * 水印
     */
    public String current_shuiyin_img_path;
    public volatile String shuiyin_img_path;

    /*
    * rotation degree
    * */
    public float mDegree;
    /**
     * scale
     */
    public float mScale;

    // used by shuiyin
    public int centerX, centerY;
    public volatile boolean globalWatermarkFlag;
    /**
     * Set together with shuiyin_img_path; onShuiyinCanceled clears that path only while this flag
     * is true.
     */
    public volatile boolean hasShuiyin;

    /**
     * Nothing in this class reacts to the lock; callers read it through isLocked.
     */
    private volatile boolean isLocked;

    public boolean deleted;

    public LvjingImageEntity(String origin_img_path, String origin_thumb_img_path) {
        this.origin_img_path = origin_img_path;
        this.origin_thumb_img_path = origin_thumb_img_path;
        this.uuid = UrlSigner.generateUuid();
    }

    public LvjingImageEntity() {
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void lock() {
        isLocked = true;
    }

    public void unlock() {
        isLocked = false;
    }

    /**
     * 复制图片（检查EXIF调整方向）
     *
     * @return decoded bitmap
     */
    public Bitmap prepare() {
        Bitmap bitmap = null;
        // Work happens only while no working copy is recorded. Once origin_copy_img_path is
        // non-empty the method does nothing and returns null.
        if (TextUtils.isEmpty(origin_copy_img_path)) {
            String path = origin_img_path;
            // A path that is not an image file is used directly as the working copy.
            if (ImageUtils.isImageFile(path)) {
                // 检查一下exif info
                int rotate = ImageUtils.getExifRotation(path);
                // A rotated image is decoded, turned upright and saved under hers/rotate, and an
                // upright one is re-saved under hers/imgedit. If that target file already exists
                // it is reused without decoding, and null is returned.
                if (rotate != 0) {
                    String fileName = ImageUtils.buildFileNameWithSuffix(path, "hers/rotate", false, "");
                    if (!FileUtils.fileExists(fileName)) {
                        // On a decode failure the original path becomes the working copy, so later
                        // calls do not retry, and null is returned.
                        try {
                            bitmap = ImageUtils.decodeBitmapDefaultSize(path);
                        } catch (Exception e) {
                            origin_copy_img_path = path;
                            return null;
                        }
                        bitmap = ImageUtils.rotateBitmapByAngle(rotate, bitmap);
                        ImageUtils.compressBitmapToFile(bitmap, fileName);
                    }
                    origin_copy_img_path = fileName;
                } else {
                    String fileName = ImageUtils.buildFileNameWithSuffix(path, "hers/imgedit", false, "");
                    if (!FileUtils.fileExists(fileName)) {
                        try {
                            bitmap = ImageUtils.decodeBitmapDefaultSize(path);
                        } catch (Exception e) {
                            origin_copy_img_path = path;
                            return null;
                        }
                        ImageUtils.compressBitmapToFile(bitmap, fileName);
                    }
                    origin_copy_img_path = fileName;
                }
            } else {
                origin_copy_img_path = path;
            }
        }
        // Non-null only when a new copy was written during this call; the bitmap is not recycled
        // here.
        return bitmap;
    }

    /**
     * Checks layers in the order watermark, filter, beauty, working copy, then original. A
     * recorded layer whose file no longer exists is cleared, and the lookup starts again from the
     * top. origin_img_path is returned without an existence check, and the result is null when
     * every path is empty.
     */
    public String getPreferedPath() {
        String path = null;
        if (!TextUtils.isEmpty(shuiyin_img_path)) {
            if (FileUtils.fileExists(shuiyin_img_path)) {
                path = shuiyin_img_path;
            } else {
                // 文件损坏，自动清理
                onShuiyinCanceled();
                path = getPreferedPath();
            }
        } else if (!TextUtils.isEmpty(lvjing_img_path)) {
            if (FileUtils.fileExists(lvjing_img_path)) {
                path = lvjing_img_path;
            } else {
                // 文件损坏，自动清理
                onLvjingCanceled();
                path = getPreferedPath();
            }
        } else if (!TextUtils.isEmpty(meiyan_img_path)) {
            if (FileUtils.fileExists(meiyan_img_path)) {
                path = meiyan_img_path;
            } else {
                // 文件损坏，自动清理
                onMeiyanCanceled();
                path = getPreferedPath();
            }
        } else if (!TextUtils.isEmpty(origin_copy_img_path)) {
            if (FileUtils.fileExists(origin_copy_img_path)) {
                path = origin_copy_img_path;
            } else {
                // 文件损坏，自动清理
                origin_copy_img_path = null;
                path = getPreferedPath();
            }
        } else if (!TextUtils.isEmpty(origin_img_path)) {
            path = origin_img_path;
        }
        return path;
    }

    /**
     * Uses the same order and missing-file cleanup as getPreferedPath but skips the layer of the
     * current mode. For example, with a filter and a watermark present, TYPE_SHUIYIN returns
     * lvjing_img_path while TYPE_DEFAULT returns shuiyin_img_path.
     */
    public String getEditSrc(int currentMode) {
        String path = null;
        if (!TextUtils.isEmpty(shuiyin_img_path) && currentMode != TYPE_SHUIYIN) {
            if (FileUtils.fileExists(shuiyin_img_path)) {
                path = shuiyin_img_path;
            } else {
                // 文件损坏，自动清理
                onShuiyinCanceled();
                path = getEditSrc(currentMode);
            }
        } else if (!TextUtils.isEmpty(lvjing_img_path) && currentMode != TYPE_DEFAULT) {
            if (FileUtils.fileExists(lvjing_img_path)) {
                path = lvjing_img_path;
            } else {
                // 文件损坏，自动清理
                onLvjingCanceled();
                path = getEditSrc(currentMode);
            }
        } else if (!TextUtils.isEmpty(meiyan_img_path) && currentMode != TYPE_MEIYAN) {
            if (FileUtils.fileExists(meiyan_img_path)) {
                path = meiyan_img_path;
            } else {
                // 文件损坏，自动清理
                onMeiyanCanceled();
                path = getEditSrc(currentMode);
            }
        } else if (!TextUtils.isEmpty(origin_copy_img_path)) {
            if (FileUtils.fileExists(origin_copy_img_path)) {
                path = origin_copy_img_path;
            } else {
                // 文件损坏，自动清理
                origin_copy_img_path = null;
                path = getEditSrc(currentMode);
            }
        } else if (!TextUtils.isEmpty(origin_img_path)) {
            path = origin_img_path;
        }
        return path;
    }

    /**
     * Prefers the filter thumbnail, then the original thumbnail. Failing both, it builds one from
     * origin_img_path and caches it in origin_thumb_img_path, so later calls skip the decode.
     * Beauty and watermark results have no thumbnail of their own.
     */
    public String getThumb() {
        String path = null;
        if (!TextUtils.isEmpty(lvjing_thumb_img_path)) {
            path = lvjing_thumb_img_path;
        } else if (!TextUtils.isEmpty(origin_thumb_img_path)) {
            path = origin_thumb_img_path;
        } else if (!TextUtils.isEmpty(origin_img_path)) {
            path = createThumb(origin_img_path);
            origin_thumb_img_path = path;
        }
        return path;
    }

    /**
     * Extracts an 80x80 thumbnail, saves it under hers/thumbnail and recycles the bitmap after
     * saving. It returns the path that ImageUtils.saveBitmap reports.
     */
    private String createThumb(String path) {
        String ret;
        int width = 80;
        int height = 80;
        Bitmap ori = ImageUtils.extractThumbnailFromFile(path, width, height);
        String prefix = "";
        int request = 0;
        ret = ImageUtils.saveBitmap(ori, prefix, "hers/thumbnail", false, request);
        ImageUtils.recycleBitmapLegacy(ori);
        return ret;
    }

    /**
     * A previous beauty result, or failing that a watermark, becomes the working copy and its
     * layer is dropped. For example, beauty then filter leaves origin_copy_img_path as the old
     * meiyan path with meiyan_img_path null. With both beauty and watermark present, only the
     * beauty layer is dropped.
     */
    public void onLvjingAdded(String path) {
        this.lvjing_img_path = path;
        this.lvjing_thumb_img_path = createThumb(path);
        if (!TextUtils.isEmpty(meiyan_img_path)) {
            // 存在美颜操作，清除
            origin_copy_img_path = meiyan_img_path;
            onMeiyanCanceled();
        } else if (!TextUtils.isEmpty(shuiyin_img_path)) {
            // 存在水印操作，清除
            origin_copy_img_path = shuiyin_img_path;
            onShuiyinCanceled();
        }
    }

    public void onLvjingCanceled() {
        id = null;
        lvjing_img_path = null;
        lvjing_thumb_img_path = null;
    }

    /**
     * Mirrors onLvjingAdded: a previous filter result, or else a watermark, becomes the working
     * copy and is dropped. Because the filter thumbnail is cleared and beauty makes none, getThumb
     * falls back to the original thumbnail.
     */
    public void onMeiyanAdded(String path) {
        this.meiyan_img_path = path;
        if (!TextUtils.isEmpty(lvjing_img_path)) {
            // 存在滤镜操作，清除
            origin_copy_img_path = lvjing_img_path;
            onLvjingCanceled();
        } else if (!TextUtils.isEmpty(shuiyin_img_path)) {
            // 存在水印操作，清除
            origin_copy_img_path = shuiyin_img_path;
            onShuiyinCanceled();
        }
    }

    public void onMeiyanCanceled() {
        meiyan_img_path = null;
    }

    /**
     * Unlike the other add methods it keeps the beauty or filter layer and only copies its path
     * into origin_copy_img_path, with beauty taken before filter. Setting hasShuiyin is what lets
     * onShuiyinCanceled clear the path later.
     */
    public synchronized void onShuiyinAdded(String path) {
        hasShuiyin = true;
        this.shuiyin_img_path = path;
        if (!TextUtils.isEmpty(meiyan_img_path)) {
            origin_copy_img_path = meiyan_img_path;
        } else if (!TextUtils.isEmpty(lvjing_img_path)) {
            origin_copy_img_path = lvjing_img_path;
        }
    }

    /**
     * Does nothing unless hasShuiyin is true, so a shuiyin_img_path assigned directly, without
     * onShuiyinAdded, stays in place.
     */
    public synchronized void onShuiyinCanceled() {
        if (hasShuiyin) {
            hasShuiyin = false;
            shuiyin_img_path = null;
        }
    }

    /**
     * Clears every layer and the working copy, then reruns prepare, which reuses or rebuilds the
     * copy on disk. The bitmap that prepare returns is not kept.
     */
    public void reset() {
        onLvjingCanceled();
        onMeiyanCanceled();
        onShuiyinCanceled();
        origin_copy_img_path = null;
        prepare();
    }

    /**
     * Object.clone copies every field as-is, including the lock and watermark flags, so both
     * objects hold the same path strings.
     */
    @Override
    public LvjingImageEntity clone() throws CloneNotSupportedException {
        return (LvjingImageEntity) super.clone();
    }
}
