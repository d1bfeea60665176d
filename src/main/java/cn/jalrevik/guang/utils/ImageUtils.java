/*
 * Draws watermarks onto photos and writes the results to storage or the system media library. A
 * text watermark is made by rasterising a style drawable and drawing text along a path on it. It
 * is then placed on the photo either at a bottom-left margin or at the centre, angle and scale
 * saved in preferences from an earlier placement, and the placement used is written into the
 * supplied entity. Logo and QR variants compose onto a fresh ARGB_8888 canvas and save through
 * inherited helpers under "hers/takephoto". Gallery methods try MediaStore insertion first, fall
 * back to a PNG under DCIM/Camera, and then request a media scan.
 */
package cn.jalrevik.guang.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.app.camera.CameraUtils;
import cn.j.guang.library.Library;
import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.StorageUtils;
import cn.j.guang.ui.model.LvjingPerformance;
import cn.j.hers.business.model.common.SimpleConfig;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.util.KeyboardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils extends cn.j.guang.library.util.ImageUtils {

    /**
     * Writes the bitmap as a quality-100 PNG named name + ".png" inside path, creating the
     * directory if needed. Returns the file path on success, and an empty string when the card is
     * not mounted, the bitmap is null, compression fails or an I/O error occurs.
     */
    public static String saveBitmapAsPng(Bitmap bitmap, String path, String name) {
        String filePath = "";
        if (CameraUtils.isSdCardMounted()) {
            FileOutputStream fosPng = null;
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(path, name + ".png");
            try {
                fosPng = new FileOutputStream(f);
                if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, fosPng)) {
                    fosPng.flush();
                    // The path is set only after compress reports success and the stream is
                    // flushed, so a non-empty result means the data reached the file stream.
                    filePath = f.toString();
                }
            } catch (FileNotFoundException e) {
                // A file that failed part-way is deleted so no truncated image stays on disk.
                f.delete();
                e.printStackTrace();
            } catch (IOException e) {
                f.delete();
                e.printStackTrace();
            } finally {
                try {
                    fosPng.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    /**
     * Copies the source file byte for byte but always names the copy with a ".png" suffix,
     * whatever the source format. Returns the absolute path, or an empty string if storage is
     * unmounted or the copy throws.
     */
    public static String copyImageToDir(String path, String dirPath, String name) {
        String filePath = "";
        if (CameraUtils.isSdCardMounted()) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(dirPath, name + ".png");
            try {
                FileUtils.copyFile(new File(path), f);
                filePath = f.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    /**
     * @param context 上下文
     * @param bm      原图
     * @param name    水印当前值
     * @param items   水印样式
     * @param entity  处理后的图片属性
     * @return 处理后的bitmap
     */
    public static Bitmap addWatermark(Context context, Bitmap bm, String name, LvjingPerformance items, LvjingImageEntity entity) {
        // A null source returns before any preferences are read.
        if (bm == null) {
            return null;
        }
        // 开始绘制文字
        float density = context.getResources().getDisplayMetrics().density;
        float cs;
        // cs is the watermark scale relative to the screen width. It is 0.4 of the width ratio
        // when no placement has been saved and 0.8 when one has; for example, a 1080 px bitmap on
        // a 1080 px screen gives 0.4 or 0.8.
        if (PrefUtils.getInt("last_shuiyin_center_x", -1) == -1) {
            cs = bm.getWidth() * 0.4f / ScreenUtils.getScreenWidth();
        } else {
            cs = bm.getWidth() * 0.8f / ScreenUtils.getScreenWidth();
        }
        Bitmap textbm = createTextWatermark(context, items, name, cs);
        // -1 marks "default placement"; only the saved-placement branch of drawWatermarkOnBitmap
        // overwrites it.
        entity.mScale = -1f;
        // Both margins are 10dp multiplied by cs / 0.4, so 10dp at cs 0.4 and 20dp at cs 0.8.
        Bitmap createdBitmap = drawWatermarkOnBitmap(bm, textbm, (int) (DensityUtils.dpToPx(context, 10f) * cs / 0.4f), (int) (DensityUtils.dpToPx(context, 10f) * cs / 0.4f), entity, false);
        recycleBitmapLegacy(textbm);
        if (bm != createdBitmap) {
            recycleBitmapLegacy(bm);
        }
        return createdBitmap;
    }

    /**
     * 给bitmap添加水印
     *
     * @param context        上下文
     * @param cameraImgPath  待添加水印的图片路径
     * @param name           水印当前值
     * @param items          水印样式
     * @param lvjingImageBean 处理后的图片属性
     * @return 处理后的bitmap
     */
    public static Bitmap addWatermarkFromFile(Context context, String cameraImgPath, String name, LvjingPerformance items, LvjingImageEntity lvjingImageBean) {
        // If the file cannot be decoded, the null bitmap makes addWatermark return null.
        return addWatermark(context, BitmapFactory.decodeFile(cameraImgPath), name, items, lvjingImageBean);
    }

    /**
     * Returns the bitmap actually drawn on, which may differ from bm. Returns null for a null or
     * recycled bm, and bm untouched when watermark is null. isSmallPic forces the margin placement
     * even when a placement has been saved.
     */
    public static Bitmap drawWatermarkOnBitmap(Bitmap bm, Bitmap watermark, int marginleft, int marginBottom, LvjingImageEntity entity, boolean isSmallPic) {
        if (bm == null || bm.isRecycled()) {
            return null;
        }
        if (watermark == null) {
            return bm;
        }

        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        int tbWidth = watermark.getWidth();
        int tbHeight = watermark.getHeight();

        // Canvas needs a mutable bitmap, so an immutable input is copied and the original
        // recycled; callers must use the returned bitmap from then on.
        if (!bm.isMutable()) {
            Bitmap bitmnp = bm.copy(Bitmap.Config.ARGB_8888, true);
            recycleBitmapLegacy(bm);
            bm = bitmnp;
        }

        Canvas canvas = new Canvas(bm);

        // 沿用上次保存的水印位置、角度和缩放
        if (PrefUtils.getInt("last_shuiyin_center_x", -1) != -1 && !isSmallPic) {
            // The saved centre is in pixels of the image it was placed on. The width and height
            // default to the current size, so missing values give a ratio of 1.
            int lastSrcWidth = PrefUtils.getInt("last_shuiyin_src_width", bmWidth);
            int lastSrcHeight = PrefUtils.getInt("last_shuiyin_src_height", bmHeight);
            int lastBmCenterX = PrefUtils.getInt("last_shuiyin_center_x", 0);
            int lastBmCenterY = PrefUtils.getInt("last_shuiyin_center_y", 0);
            float lastBmscale = PrefUtils.getFloat("last_shuiyin_scale", 0.4f);
            // Example: a scale of 0.5 saved on a 720 px wide image, now applied to a 1440 px
            // image, gives 1440 / 720 × 0.5 = 1.0. The result is capped at 2.0.
            float lastCurrentShuiyinScale = (float) bmWidth / (float) lastSrcWidth * lastBmscale;
            if (lastCurrentShuiyinScale > 2.0f) {
                lastCurrentShuiyinScale = 2.0f;
            }
            // This recomputes the cs that addWatermark applied in this branch, so dividing by it
            // cancels the scaling already baked into the text bitmap and leaves
            // lastCurrentShuiyinScale relative to the unscaled drawable.
            float scale = bmWidth * 0.8f / ScreenUtils.getScreenWidth();
            Bitmap rotateBitmap = rotateAndScaleBitmap(watermark, PrefUtils.getFloat("last_shuiyin_degree", 0.0f), lastCurrentShuiyinScale / scale);
            if (rotateBitmap != watermark) {
                recycleBitmapLegacy(watermark);
            }
            // The centre is mapped proportionally: x 360 on a 720 px width becomes 540 on a 1080
            // px width. Half the rotated bitmap's size is then subtracted, because rotation
            // enlarges its bounding box.
            float centerX = lastBmCenterX * bmWidth / (float) lastSrcWidth;
            float left = centerX - rotateBitmap.getWidth() / 2;
            float centerY = (float) (lastBmCenterY * bmHeight) / lastSrcHeight;
            float top = centerY - rotateBitmap.getHeight() / 2;
            canvas.drawBitmap(rotateBitmap, left, top, null);
            // The entity receives the scale, angle and centre actually applied.
            entity.mScale = lastCurrentShuiyinScale;
            entity.mDegree = PrefUtils.getFloat("last_shuiyin_degree", 0f);
            entity.centerX = (int) centerX;
            entity.centerY = (int) centerY;
        } else {
            // Default placement puts the left edge at marginleft and the bottom edge marginBottom
            // above the image bottom; a centre of -1 marks this case.
            canvas.drawBitmap(watermark, marginleft, bmHeight - tbHeight - marginBottom, null);

            entity.centerX = -1;
            entity.centerY = -1;
        }

        return bm;
    }

    /**
     * Rotates first and then scales uniformly; createBitmap shifts the result so the rotated
     * content fits. If createBitmap returns the same object (identity transform), that object is
     * returned as is. Otherwise the source is recycled, so the input must not be used afterwards.
     */
    private static Bitmap rotateAndScaleBitmap(Bitmap bitmap, float degree, float scale) {
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        matrix.postScale(scale, scale);
        Bitmap dstBM = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        if (dstBM.equals(bitmap)) {
            return dstBM;
        }

        bitmap.recycle();
        return dstBM;
    }

    /**
     * Returns null when the style has no image resource, which drawWatermarkOnBitmap treats as "no
     * watermark" and returns the photo unchanged.
     */
    @SuppressWarnings("deprecation")
    private static Bitmap createTextWatermark(Context context, LvjingPerformance item, String name, float cs) {

        if (item.imageResource == 0) {
            return null;
        }
        Drawable drawable = context.getResources().getDrawable(
                item.imageResource);

        // The background is scaled by cs, so drawWatermarkText scales its text path by the same cs
        // to stay aligned with it.
        Bitmap createdBitmap = scaleBitmap(drawableToBitmap(drawable), cs);

        // 在缺省样式下画目标文本
        Canvas canvas = new Canvas(createdBitmap);
        canvas.drawColor(Color.TRANSPARENT);

        Paint drawPaint = createWatermarkPaint(context, cs, item.textColor);
        drawWatermarkText(context, canvas, drawPaint, name, item, cs);

        return createdBitmap;
    }

    /**
     * textColor is a color resource id resolved through context; without a context the paint is
     * white and the id is ignored. The text size is 72dp × cs × 0.4, about 11.5dp at cs 0.4 and
     * 23dp at cs 0.8. It uses the library context, so it works even when context is null.
     */
    public static Paint createWatermarkPaint(Context context, float cs, int textColor) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        if (context != null) {
            paint.setColor(context.getResources().getColor(textColor));
        } else {
            paint.setColor(Color.WHITE);
        }

        paint.setStyle(Paint.Style.FILL);

        paint.setDither(true);
        paint.setFlags(Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(DensityUtils.dpToPx(Library.getContext(), 72f) * cs * 0.4f);

        return paint;
    }

    /**
     * The style's startX and startY are divided by 3 and converted from dp. The path is built in
     * unscaled coordinates and then multiplied by cs as a whole, matching the background scaled in
     * createTextWatermark.
     */
    public static void drawWatermarkText(Context context, Canvas canvas, Paint paint, String name, LvjingPerformance items, float cs) {
        Matrix matrix = new Matrix();
        matrix.setScale(cs, cs);

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        Rect textRect = new Rect();
        // The text is measured with the already scaled paint, so its width is divided by cs before
        // it enters unscaled path space; the later transform multiplies it back.
        paint.getTextBounds(name, 0, name.length(), textRect);

        int textWidth = textRect.width();

        Path pathText = new Path();
        // 文字以起点为中心居中绘制
        if (items.textMid) {
            float left = DensityUtils.dpToPx(context, items.startX / 3) - (textWidth / 2f) / cs;
            pathText.moveTo(left, DensityUtils.dpToPx(context, items.startY / 3));
            pathText.lineTo(DensityUtils.dpToPx(context, items.startX / 3) + (textWidth / 2f) / cs, DensityUtils.dpToPx(context, items.startY / 3));
        } else {
            // 确保baseline所对应的path足够长
            pathText.moveTo(DensityUtils.dpToPx(context, items.startX / 3), DensityUtils.dpToPx(context, items.startY / 3));
            pathText.lineTo(screenWidth, DensityUtils.dpToPx(context, items.startY / 3));
        }

        pathText.transform(matrix);

        canvas.drawTextOnPath(name, pathText, 0, 0, paint);
        pathText.reset();
    }

    /**
     * The logo width is 16% of the image width, computed with integer division first: 1080 gives
     * 10 × 16 = 160, and any width under 100 gives 0. The height keeps the logo's aspect ratio.
     * The margin is 10dp scaled by imageWidth / 720. Any Exception or OutOfMemoryError, including
     * a failed decode, returns null.
     */
    public static Bitmap createLogoWatermarkedBitmap(String filePath) {
        try {
            Bitmap imageBitmap = decodeSampledBitmap(filePath);
            int imageWidth = imageBitmap.getWidth();
            int imageHeight = imageBitmap.getHeight();

            Bitmap logoBitmap = BitmapFactory.decodeResource(Library.getContext().getResources(), R.drawable.ltj_jcn_watermarket);
            int logoWidth = imageWidth / 100 * 16;
            int logoHeight = (int) ((float) logoWidth / logoBitmap.getWidth() * logoBitmap.getHeight());

            int pixelOffset = 720;
            int margin = (int) (ScreenUtils.dpToPx(10f) * ((float) imageWidth / (float) pixelOffset));
            int logoLeft = margin;
            int logoBottom = imageHeight - margin;

            // A fresh mutable bitmap is drawn into because the decoded bitmap may be immutable.
            Bitmap targetBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(targetBitmap);
            // paste pic to canvas
            canvas.drawBitmap(imageBitmap, 0, 0, null);
            // paste logo to canvas
            canvas.drawBitmap(logoBitmap, null, new Rect(logoLeft, logoBottom - logoHeight, logoLeft + logoWidth, logoBottom), null);
            recycleBitmapLegacy(imageBitmap);
            recycleBitmapLegacy(logoBitmap);
            return targetBitmap;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        return null;
    }

    /**
     * Returns the path produced by the inherited saveBitmap, or the original filePath if an
     * Exception or OutOfMemoryError is thrown.
     */
    public static String processPhotoWithLogoAndSave(String filePath) {
        try {
            Bitmap tmpBitmap = ImageUtils.createLogoWatermarkedBitmap(filePath);
            String takePhotoPath = ImageUtils.saveBitmap(tmpBitmap, "", "hers/takephoto", false, 0);
            recycleBitmapLegacy(tmpBitmap);
            return takePhotoPath;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        return filePath;
    }

    /**
     * MediaStore insertion copies the file into the media library. If it throws or returns null,
     * the file is copied to DCIM/Camera under the current time in milliseconds. Whichever file
     * path results is scanned, and true is returned only when a non-empty path was obtained.
     */
    public static boolean saveImageToGallery(Context context, String imgPath) {
        String url = null;
        // 保存图片到媒体库
        try {
            url = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(), imgPath, "", "");
        } catch (Exception e) {
        }
        // 最后通知图库更新
        if (url == null) {
            String fileName = copyImageToDir(imgPath, Environment.getExternalStorageDirectory() + "/DCIM/Camera",
                    String.valueOf(System.currentTimeMillis()));
            if (!TextUtils.isEmpty(fileName)) {
                KeyboardUtils.scanMediaFile(fileName);
                return true;
            }
        } else {
            // The content URI returned by insertImage is resolved to a file path before scanning.
            String filename = getDataColumnFromUri(context, Uri.parse(url));
            if (!TextUtils.isEmpty(filename)) {
                KeyboardUtils.scanMediaFile(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Same flow as saveImageToGallery, but for an in-memory bitmap with a PNG fallback. Only
     * IllegalStateException is caught around insertion, so other exceptions from it propagate to
     * the caller.
     */
    public static boolean saveBitmapToGallery(Context context, Bitmap bitmap) {
        if (bitmap == null) return false;
        String url = null;
        // 保存图片到媒体库
        try {
            url = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(), bitmap, "", "");
        } catch (IllegalStateException e) {
        }
        // 最后通知图库更新
        if (url == null) {
            String fileName = saveBitmapAsPng(bitmap, Environment.getExternalStorageDirectory() + "/DCIM/Camera",
                    String.valueOf(System.currentTimeMillis()));
            if (!TextUtils.isEmpty(fileName)) {
                KeyboardUtils.scanMediaFile(fileName);
                return true;
            }
        } else {
            String filename = getDataColumnFromUri(context, Uri.parse(url));
            if (!TextUtils.isEmpty(filename)) {
                KeyboardUtils.scanMediaFile(filename);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain alias that returns the saved path.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        return saveBitmapToGalleryPath(context, bitmap);
    }

    /**
     * Same flow as saveBitmapToGallery but returns the scanned file path, or null when neither
     * route produced one.
     */
    public static String saveBitmapToGalleryPath(Context context, Bitmap bitmap) {
        String url = null;
        // 保存图片到媒体库
        try {
            url = MediaStore.Images.Media.insertImage(
                    context.getContentResolver(), bitmap, "", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 最后通知图库更新
        if (url == null) {
            String fileName = saveBitmapAsPng(bitmap, Environment.getExternalStorageDirectory() + "/DCIM/Camera",
                    String.valueOf(System.currentTimeMillis()));
            if (!TextUtils.isEmpty(fileName)) {
                KeyboardUtils.scanMediaFile(fileName);
                return fileName;
            }
        } else {
            String filename = getDataColumnFromUri(context, Uri.parse(url));
            if (!TextUtils.isEmpty(filename)) {
                KeyboardUtils.scanMediaFile(filename);
                return filename;
            }
        }
        return null;
    }

    /**
     * The image is redrawn onto a canvas 1080 px wide with the aspect kept: 3000×4000 becomes
     * 1080×1440. The 720-based sizes scale by 1.5, giving a margin of 10dp × 1.5 and a QR code of
     * 116 × 1.5 = 174 px at the bottom-right. The result is scaled back to the decoded size and
     * saved. The original path is returned if anything throws.
     */
    public static String addQrWatermarkAndSave(String filePath) {
        String takePhotoPath = filePath;
        try {
            Bitmap imageBitmap = decodeSampledBitmap(filePath);
            int imageWidth = 1080;
            int imageHeight = 1080 * imageBitmap.getHeight() / imageBitmap.getWidth();

            int pixelOffset = 720;
            int margin = (int) (ScreenUtils.dpToPx(10f) * ((float) imageWidth / (float) pixelOffset));

            Bitmap targetBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(targetBitmap);
            // paste pic to canvas
            canvas.drawBitmap(imageBitmap, null, new Rect(0, 0, imageWidth, imageHeight), null);

            //二维码
            int qrImgSize = (int) (116 * ((float) imageWidth / (float) pixelOffset));
            int qrRight = imageWidth - margin;
            int qrBottom = imageHeight - margin;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            Bitmap qrBitmap = getMaxSize();
            // Destination square for the QR code, ending one margin from the right and bottom
            // edges.
            Rect srcRect = new Rect(qrRight - qrImgSize, qrBottom - qrImgSize, qrRight, qrBottom);
            canvas.drawBitmap(qrBitmap, null, srcRect, paint);
            recycleBitmapLegacy(imageBitmap);
            recycleBitmapLegacy(qrBitmap);

            Bitmap bitmap = scaleBitmapTo(targetBitmap, imageBitmap.getWidth(), imageBitmap.getHeight());
            String savedPath = saveBitmapCompat(bitmap, "", "hers/takephoto", false, 0);

            recycleBitmapLegacy(targetBitmap);
            recycleBitmapLegacy(bitmap);
            takePhotoPath = savedPath;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return takePhotoPath;
    }

    /**
     * Same pipeline as addQrWatermarkAndSave, plus a logo fixed at 160 px wide on the 1080 px
     * canvas at the bottom-left, with its height from the logo's aspect ratio. Returns filePath if
     * an Exception or OutOfMemoryError is thrown.
     */
    public static String addLogoAndQrWatermark(String filePath) {
        try {
            Bitmap imageBitmap = decodeSampledBitmap(filePath);
            int imageWidth = 1080;
            int imageHeight = 1080 * imageBitmap.getHeight() / imageBitmap.getWidth();

            Bitmap logoBitmap = BitmapFactory.decodeResource(JcnApplication.getContext().getResources(), R.drawable.ltj_jcn_watermarket);
            int logoWidth = 160;
            int logoHeight = (int) ((float) logoWidth / logoBitmap.getWidth() * logoBitmap.getHeight());

            int pixelOffset = 720;
            int margin = (int) (ScreenUtils.dpToPx(10f) * ((float) imageWidth / (float) pixelOffset));
            int logoLeft = margin;
            int logoBottom = imageHeight - margin;
            int logoRight = logoLeft + logoWidth;
            int logoTop = logoBottom - logoHeight;

            Bitmap targetBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(targetBitmap);
            // paste pic to canvas
            canvas.drawBitmap(imageBitmap, null, new Rect(0, 0, imageWidth, imageHeight), null);
            // paste logo to canvas
            canvas.drawBitmap(logoBitmap, null, new Rect(logoLeft, logoTop, logoRight, logoBottom), null);

            //二维码
            int qrImgSize = (int) (116 * ((float) imageWidth / (float) pixelOffset));
            int qrRight = imageWidth - margin;
            int qrLeft = qrRight - qrImgSize;
            int qrBottom = imageHeight - margin;
            int qrTop = qrBottom - qrImgSize;

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            Bitmap qrBitmap = getMaxSize();
            Rect srcRect = new Rect(qrLeft, qrTop, qrRight, qrBottom);
            canvas.drawBitmap(qrBitmap, null, srcRect, paint);

            recycleBitmapLegacy(imageBitmap);
            recycleBitmapLegacy(logoBitmap);
            recycleBitmapLegacy(qrBitmap);

            Bitmap bitmap = scaleBitmapTo(targetBitmap, imageBitmap.getWidth(), imageBitmap.getHeight());

            String takePhotoPath = saveBitmapCompat(bitmap, "","hers/takephoto", false, 0);

            recycleBitmapLegacy(targetBitmap);
            recycleBitmapLegacy(bitmap);

            return takePhotoPath;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        return filePath;
    }

    /**
     * Draws the same layout as addLogoAndQrWatermark; only the context used to load the logo
     * resource differs.
     */
    public static String addLogoAndQrWatermarkRect(String filePath) {
        try {
            Bitmap imageBitmap = decodeSampledBitmap(filePath);
            int imageWidth = 1080;
            int imageHeight = 1080 * imageBitmap.getHeight() / imageBitmap.getWidth();

            Bitmap logoBitmap = BitmapFactory.decodeResource(Library.getContext().getResources(), R.drawable.ltj_jcn_watermarket);
            int logoWidth = 160;
            int logoHeight = (int) ((float) logoWidth / logoBitmap.getWidth() * logoBitmap.getHeight());

            int pixelOffset = 720;
            int margin = (int) (ScreenUtils.dpToPx(10f) * ((float) imageWidth / (float) pixelOffset));
            int logoLeft = margin;
            int logoBottom = imageHeight - margin;
            int logoRight = logoLeft + logoWidth;
            int logoTop = logoBottom - logoHeight;

            Bitmap targetBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(targetBitmap);
            // paste pic to canvas
            canvas.drawBitmap(imageBitmap, null, new Rect(0, 0, imageWidth, imageHeight), null);
            // paste logo to canvas
            canvas.drawBitmap(logoBitmap, null, new Rect(logoLeft, logoTop, logoRight, logoBottom), null);

            //二维码
            int qrImgSize = (int) (116 * ((float) imageWidth / (float) pixelOffset));
            int qrRight = imageWidth - margin;
            int qrLeft = qrRight - qrImgSize;
            int qrBottom = imageHeight - margin;
            int qrTop = qrBottom - qrImgSize;

            Rect srcRect = new Rect(qrLeft, qrTop, qrRight, qrBottom);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            Bitmap qrBitmap = getMaxSize();
            canvas.drawBitmap(qrBitmap, null, srcRect, paint);

            recycleBitmapLegacy(imageBitmap);
            recycleBitmapLegacy(logoBitmap);
            recycleBitmapLegacy(qrBitmap);

            Bitmap bitmap = scaleBitmapTo(targetBitmap, imageBitmap.getWidth(), imageBitmap.getHeight());

            String takePhotoPath = saveBitmapCompat(bitmap, "","hers/takephoto", false, 0);

            recycleBitmapLegacy(targetBitmap);
            recycleBitmapLegacy(bitmap);

            return takePhotoPath;
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }
        return filePath;
    }

    /**
     * Returns the QR code image: downloaded from the "SHARE_QRCODE" config value when that is set,
     * otherwise decoded from the bundled resource. Both paths request ARGB_8888.
     */
    private static Bitmap getMaxSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        SimpleConfig config = ConfigManager.getInstance().getConfig("SHARE_QRCODE");
        if (config != null && !TextUtils.isEmpty(config.value)) {
            return downloadBitmap(config.value, options);
        } else {
            return BitmapFactory.decodeResource(Library.getContext().getResources(), R.drawable.share_qrcode, options);
        }
    }

    /**
     * Cache first: a file under "hers/download", named by getCachePathForUrl, is decoded with
     * options if it exists, and a failed decode returns null without downloading again. Otherwise
     * it makes a request with a 5 s connect timeout and a 10 s read timeout, and any response
     * other than 200 returns null. Any Throwable returns null, and the connection is always
     * disconnected.
     */
    public static Bitmap downloadBitmap(String url, BitmapFactory.Options options) {
        File file = StorageUtils.getStorageDir(Library.getContext(), "hers/download");
        createNoMediaFile(file.getAbsolutePath());

        String fileName = FileUtils.getCachePathForUrl(file, url);
        if (FileUtils.isFileExists(fileName)) {
            try {
                return BitmapFactory.decodeFile(fileName, options);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
        HttpURLConnection connection = null;
        try {
            URL imageurl = new URL(url);
            connection = (HttpURLConnection) imageurl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                if (!TextUtils.isEmpty(fileName)) {
                    File downloadFile = new File(fileName);
                    // When the cache file is created, the body is written to it and the saved file
                    // is decoded with default options; otherwise the code falls through to
                    // decoding the response stream directly.
                    boolean flag = downloadFile.createNewFile();
                    if (flag) {
                        FileUtils.writeToFile(connection.getInputStream(), downloadFile);
                        return BitmapFactory.decodeFile(fileName);
                    }
                }
                return BitmapFactory.decodeStream(connection.getInputStream(), null, options);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

}
