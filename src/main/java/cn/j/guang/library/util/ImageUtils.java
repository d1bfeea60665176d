/*
 * Every public method here is static. Name builders resolve a folder with folder, make it with
 * prepareFolder and name the file with baseName; save methods write through compressBitmapToFile,
 * which picks the format from the extension. Decoding first runs readImageSize for a bounds-only
 * pass, then decodeBitmap samples and scales to a box, with DEFAULT_SIZE as the usual box.
 * Transform helpers return new bitmaps and keep the source unless told to recycle it.
 * compressImageToBytes chains decoding, EXIF rotation and JPEG compression.
 */
package cn.j.guang.library.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.j.guang.library.Library;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decoding, transforming and saving bitmaps, and the app's image file names. Folders such as
 * "hers/takephoto" are taken under StorageUtils' storage root. A folder that is not visible gets a
 * .nomedia file so the gallery skips it.
 */
public class ImageUtils {

    /** Box that the working copy of a photo is decoded to fit. */
    private static final BitmapDecodeOptions DEFAULT_SIZE = new BitmapDecodeOptions(1080, 1920);
    /**
     * Counter for unique names; it is atomic, so two threads in the same millisecond still get
     * different numbers.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    // ---- file names ----

    private static File folder(String dir) {
        // An absolute path is used as given; anything else, with null taken as "", goes under the
        // storage root.
        if (dir != null && dir.startsWith("/")) {
            return new File(dir);
        }
        return StorageUtils.getStorageDir(Library.getInstance(), dir == null ? "" : dir);
    }

    private static File prepareFolder(String dir, boolean visible) {
        File folder = folder(dir);
        // mkdirs runs on each call and is harmless when the folder already exists.
        folder.mkdirs();
        if (!visible) {
            // createNoMediaFile leaves an existing .nomedia alone, so repeated calls do no harm.
            createNoMediaFile(folder.getAbsolutePath());
        }
        return folder;
    }

    /** MD5 of src when given (the same source gives the same name), else a new unique name. */
    private static String baseName(String src) {
        if (!TextUtils.isEmpty(src)) {
            // The same src always yields the same name, so saving again under it overwrites the
            // earlier file.
            return Md5Utils.md5(src);
        }
        // Gives "<millis>_<n>"; the counter is never reset, so names stay distinct within the
        // process.
        return System.currentTimeMillis() + "_" + SEQUENCE.incrementAndGet();
    }

    /**
     * A file path in dir named after src (or new when src is empty). type: 0 jpg, 1 png, 2 amr
     * audio.
     */
    public static String generateFilePath(String src, String dir, boolean visible, int type) {
        String ext = type == 1 ? ".png" : type == 2 ? ".amr" : ".jpg";
        return new File(prepareFolder(dir, visible), baseName(src) + ext).getAbsolutePath();
    }

    /** Like generateFilePath with suffix added to the name; keeps src's extension (jpg by default). */
    public static String buildFileNameWithSuffix(String src, String dir, boolean visible, String suffix) {
        // For src "a/b.PNG" and suffix "crop" the name is md5("a/b.PNG") + "_crop.png"; an empty
        // src gives a fresh name ending in "jpg".
        String ext = FileUtils.getExtension(src == null ? "" : src);
        String name = baseName(src) + (TextUtils.isEmpty(suffix) ? "" : "_" + suffix) + "." + (ext.isEmpty() ? "jpg" : ext);
        return new File(prepareFolder(dir, visible), name).getAbsolutePath();
    }

    public static String buildFileName(String src, String dir, boolean visible, String suffix) {
        return buildFileNameWithSuffix(src, dir, visible, suffix);
    }

    /** Path of name in dir (the folder is created). */
    public static String getDirFilePath(String dir, String name) {
        // The folder is passed as visible, so no .nomedia is added here.
        return new File(prepareFolder(dir, true), name).getAbsolutePath();
    }

    public static String getFilePath(String dir, String name) {
        return getDirFilePath(dir, name);
    }

    public static String getCachePath(String dir, String name) {
        return getDirFilePath(dir, name);
    }

    public static String buildCachePath(String dir, String name) {
        return getDirFilePath(dir, name);
    }

    public static String getOutputFilePath(String dir, String name) {
        return getDirFilePath(dir, name);
    }

    public static String getDrawableUri(int resId) {
        return FileUtils.getDrawableUri(resId);
    }

    public static String toFileUri(String path) {
        return FileUtils.toFileUrl(path);
    }

    // ---- folders ----

    public static void makeDirs(String dir) {
        new File(dir).mkdirs();
    }

    /** Creates dir and a .nomedia file in it. */
    public static void createNoMediaFile(String dir) {
        File folder = new File(dir);
        folder.mkdirs();
        try {
            // createNewFile does nothing when the file is already there; an IOException is printed
            // and ignored.
            new File(folder, ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Deletes what the folder dir (an app folder such as "hers/takephoto", or an absolute path) holds. */
    public static void deleteFile(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        // Only the contents go and the folder itself stays; deleteFolder removes the folder as
        // well.
        File[] files = folder(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                FileUtils.delete(f);
            }
        }
    }

    public static void clearDir(String dir) {
        deleteFile(dir);
    }

    public static void deleteFolder(String dir) {
        deleteFile(dir);
        if (!TextUtils.isEmpty(dir)) {
            // File.delete only removes an empty folder, so this succeeds only when every child was
            // deleted.
            folder(dir).delete();
        }
    }

    // ---- reading ----

    public static BitmapDecodeOptions readImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds only: the size comes back without any pixels. A file that cannot be read gives no
        // positive size, which decodeBitmap and isLargeImage treat as no image.
        BitmapFactory.decodeFile(path, options);
        return new BitmapDecodeOptions(options.outWidth, options.outHeight);
    }

    private static String mimeType(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // decodeFile takes a plain path, so a file URL loses its scheme first.
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // null when the file is missing or is not a decodable image.
        return options.outMimeType;
    }

    public static boolean isGifFile(String path) {
        String mime = mimeType(path);
        // A file whose header names a type is judged by that type; otherwise the name decides, so
        // a missing "x.GIF" still counts as a gif.
        return mime != null ? mime.equals("image/gif") : path != null && path.toLowerCase().endsWith(".gif");
    }

    /** A still image that can be decoded and edited (a gif is not). */
    public static boolean isImageFile(String path) {
        String mime = mimeType(path);
        return mime != null && mime.startsWith("image/") && !mime.equals("image/gif");
    }

    /** Larger than the working size that photos are decoded to. */
    public static boolean isLargeImage(String path) {
        BitmapDecodeOptions size = readImageSize(path);
        // Orientation does not matter: 3000 x 2000 is large because 3000 > 1920, and 1900 x 1200
        // is large because 1200 > 1080; an unreadable file is not large.
        return Math.max(size.getWidth(), size.getHeight()) > DEFAULT_SIZE.getHeight()
                || Math.min(size.getWidth(), size.getHeight()) > DEFAULT_SIZE.getWidth();
    }

    /** Rotation in degrees that the EXIF orientation of the file asks for. */
    public static int getExifRotation(String path) {
        try {
            // Mirrored orientations fall to the default and give 0, as does any failure reading
            // the file.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap.CompressFormat getCompressFormat(String path) {
        // The format is decided by extension only, "photo.PNG" included; no extension means JPEG.
        String ext = FileUtils.getExtension(path == null ? "" : path);
        if (ext.equals("png")) {
            return Bitmap.CompressFormat.PNG;
        }
        return ext.equals("webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
    }

    // ---- decoding ----

    /**
     * Decodes the file to fit box (either way round), sampling first and then scaling down;
     * null when it cannot be decoded.
     */
    public static Bitmap decodeBitmap(String path, BitmapDecodeOptions box) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapDecodeOptions size = readImageSize(path);
        // A size of zero or less means the header could not be read.
        if (size.getWidth() <= 0 || size.getHeight() <= 0) {
            return null;
        }
        int longSide = Math.max(size.getWidth(), size.getHeight());
        int shortSide = Math.min(size.getWidth(), size.getHeight());
        int maxLong = Math.max(box.getWidth(), box.getHeight());
        int maxShort = Math.min(box.getWidth(), box.getHeight());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubling keeps the sample a power of two, and it only doubles while both halved sides
        // still reach the box, so sampling never takes the image below the box. For 4000 x 3000
        // into 1080 x 1920, 2000 and 1500 reach 1920 and 1080, so the sample becomes 2; at the
        // next step 1000 does not reach 1920, so it stops.
        while (longSide / (options.inSampleSize * 2) >= maxLong && shortSide / (options.inSampleSize * 2) >= maxShort) {
            options.inSampleSize *= 2;
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                return null;
            }
            // The scale fits both sides: the sampled 2000 x 1500 gets min(1920/2000, 1080/1500) =
            // 0.72 and becomes 1440 x 1080. Images already inside the box are not enlarged.
            float scale = Math.min((float) maxLong / Math.max(bitmap.getWidth(), bitmap.getHeight()),
                    (float) maxShort / Math.min(bitmap.getWidth(), bitmap.getHeight()));
            // The sampled intermediate is recycled once the scaled copy exists.
            return scale < 1f ? scaleBitmap(bitmap, scale, true) : bitmap;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The working copy of a photo: at most 1080 x 1920. */
    public static Bitmap decodeSampledBitmap(String path) {
        return decodeBitmap(path, DEFAULT_SIZE);
    }

    public static Bitmap decodeThumbnail(String path) {
        return decodeSampledBitmap(path);
    }

    public static Bitmap decodeScaledBitmap(String path) {
        return decodeSampledBitmap(path);
    }

    public static Bitmap decodeBitmapDefaultSize(String path) {
        return decodeSampledBitmap(path);
    }

    public static Bitmap decodeBitmapToSize(String path, int width, int height) {
        return decodeBitmap(path, new BitmapDecodeOptions(width, height));
    }

    /** Decodes the file with its longer side at most maxSide. */
    public static Bitmap decodeBitmapWithScale(String path, float maxSide) {
        // A square box caps both sides, so the longer side is at most maxSide; the fraction is
        // dropped, so 512.9 acts as 512.
        return decodeBitmap(path, new BitmapDecodeOptions((int) maxSide, (int) maxSide));
    }

    /** The middle of the image, cropped and scaled to width x height. */
    public static Bitmap extractThumbnailFromFile(String path, int width, int height) {
        // Decoding at twice the target leaves enough pixels for the centre crop; ThumbnailUtils
        // then recycles that intermediate.
        Bitmap bitmap = decodeBitmap(path, new BitmapDecodeOptions(width * 2, height * 2));
        return bitmap == null ? null
                : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static Bitmap extractThumbnailFromResource(int resId, int width, int height) {
        // Decoded at full size, with no sampling.
        Bitmap bitmap = BitmapFactory.decodeResource(Library.getInstance().getResources(), resId);
        return bitmap == null ? null
                : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The drawable's own bitmap comes back, not a copy, so recycling it also affects the
            // drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no positive intrinsic size gets a 1 x 1 bitmap.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds, which stay that way after drawing.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    // ---- transforming (the source is kept unless said otherwise) ----

    private static Bitmap transform(Bitmap bitmap, Matrix matrix) {
        // The matrix applies to the whole bitmap with filtering on; the source is not recycled.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        // Multiples of 360, 0 and -360 included, return the same object, so the result may be the
        // source itself.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // A quarter turn, 90 or 270, swaps width and height in the result.
        matrix.postRotate(degrees);
        return transform(bitmap, matrix);
    }

    public static Bitmap rotateBitmapByAngle(int degrees, Bitmap bitmap) {
        return rotateBitmap(bitmap, degrees);
    }

    /** Mirrors the bitmap: direction 0 left to right, else top to bottom. */
    public static Bitmap flipBitmap(Bitmap bitmap, int direction) {
        Matrix matrix = new Matrix();
        if (direction == 0) {
            // -1 on x mirrors left to right; any direction other than 0 mirrors top to bottom.
            matrix.postScale(-1, 1);
        } else {
            matrix.postScale(1, -1);
        }
        return transform(bitmap, matrix);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return scaleBitmap(bitmap, scale, false);
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, float scale, boolean recycleSource) {
        // Each side is rounded and is at least 1: 3 x 3 at 0.1 becomes 1 x 1.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return resizeBitmap(bitmap, w, h, recycleSource);
    }

    /** The bitmap scaled to width x height; the source is recycled when recycleSource. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height, boolean recycleSource) {
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap can return the source itself when nothing changes; recycling then
        // would destroy the result, which this check prevents.
        if (recycleSource && scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    public static Bitmap scaleBitmapTo(Bitmap bitmap, int width, int height) {
        return resizeBitmap(bitmap, width, height, false);
    }

    public static void recycleBitmapLegacy(Bitmap bitmap) {
        // Null and already recycled bitmaps are skipped, so repeated calls are harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    // ---- saving ----

    /** Writes the bitmap to path, as PNG or WEBP when the extension says so, else JPEG; true when written. */
    public static boolean compressBitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null || bitmap.isRecycled() || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // Missing folders are made so a new path can be written; an existing file is overwritten.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90 applies to JPEG and WEBP; PNG is lossless and ignores it.
            return bitmap.compress(getCompressFormat(path), 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    public static String saveBitmap(Bitmap bitmap, String path) {
        // "" rather than null marks failure.
        return compressBitmapToFile(bitmap, path) ? path : "";
    }

    /** Saves the bitmap under a generateFilePath name; returns its path, "" when it failed. */
    public static String saveBitmap(Bitmap bitmap, String src, String dir, boolean visible, int type) {
        // The type picks the extension, and the extension then picks the format: type 1 saves PNG,
        // and type 0 saves JPEG.
        return saveBitmap(bitmap, generateFilePath(src, dir, visible, type));
    }

    public static String saveBitmapCompat(Bitmap bitmap, String src, String dir, boolean visible, int type) {
        return saveBitmap(bitmap, src, dir, visible, type);
    }

    /** The image decoded to the working size and compressed as JPEG; null when it cannot be read. */
    public static byte[] compressImageToBytes(String path) {
        Bitmap bitmap = decodeSampledBitmap(path);
        if (bitmap == null) {
            return null;
        }
        // Rotating by the EXIF angle makes the bytes stand upright, since the compressed output
        // carries no orientation tag.
        bitmap = rotateBitmap(bitmap, getExifRotation(path));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Recycling after compress is fine because the bytes are already in out.
        recycleBitmapLegacy(bitmap);
        return out.toByteArray();
    }

    public static byte[] compressImageToBytesLegacy(String path) {
        return compressImageToBytes(path);
    }

    // ---- media store ----

    /** The file path that a content or file URI names; the URI text when there is none. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        // A file URI names the path itself; anything else goes to the media store.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = getDataColumnFromUri(context, uri);
        return !TextUtils.isEmpty(path) ? path : uri.toString();
    }

    public static String getPathFromUri(Context context, Uri uri) {
        return getRealPathFromUri(context, uri);
    }

    /** The _data column (file path) of a content URI, null when there is none. */
    public static String getDataColumnFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read; a null column gives null, as having no row does.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, the early return included.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** The media store URI of an image file, adding the file to the store when it is not there. */
    public static Uri getImageContentUri(Context context, File file) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                    new String[]{file.getAbsolutePath()}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // A match yields the store URI with the row id appended.
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
            }
            // Only an existing file is added to the store.
            if (!file.exists()) {
                return null;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
