/*
 * Loads video thumbnails into ImageViews. It first looks up ImageLoader's cache under md5(url)
 * plus SIZE_SUFFIX. On a miss, a background task reads a saved PNG from the video_thumb cache
 * directory, or creates a thumbnail from the video and saves it, then hands the bitmap to the main
 * thread. The ImageView's tag holds the current task, so a view that has been rebound receives
 * only the result of its latest request.
 */
package cn.jalrevik.guang.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Md5Utils;

import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * @description : 视频缩略图加载。先从hers/video_thumb文件夹中查看是否已有缩略图，有则使用，无则生成并存在此文件夹内。
 */
public class ThumbnailLoader {

    /**
     * Created on the first getInstance call.
     */
    private static ThumbnailLoader instance;
    /**
     * Appended only to the ImageLoader cache key; the disk file name uses the bare md5 key.
     */
    private static String SIZE_SUFFIX = "_480_800";

    private ThumbnailLoader() {

    }

    public static ThumbnailLoader getInstance() {
        if (instance == null) {
            instance = new ThumbnailLoader();
        }
        return instance;
    }

    /**
     * On a cache hit the tag is cleared, so a task still running for an earlier url no longer
     * matches and cannot overwrite this bitmap.
     */
    public void loadThumbnail(String url, ImageView imageView) {
        // 首先尝试从缓存中获取bitmap
        Bitmap bitmap = ImageLoader.getBitmapSync(Md5Utils.md5(url)+SIZE_SUFFIX);

        if (bitmap != null) {
            imageView.setTag(null);
            imageView.setImageBitmap(bitmap);
        } else {
            ThumbnailTask task = new ThumbnailTask(imageView, url);
            imageView.setTag(task);
            // The view is tagged before the task is queued, so setBitmapOnView can drop the result
            // if the view is later bound to another request.
            JcnApplication.getExecutor().execute(task);
        }
    }

    public class ThumbnailTask implements Runnable {

        /**
         * A weak reference, so a queued task does not keep the view alive.
         */
        private WeakReference<ImageView> imageRef;
        private String url;
        private String cacheKey;

        public ThumbnailTask(ImageView imageView, String url) {
            imageRef = new WeakReference<>(imageView);
            this.url = url;
        }

        @Override
        public void run() {
            // cacheKey is computed here on the worker thread; loadCachedBitmap and
            // createVideoThumb read it, so they must run after this line.
            cacheKey = Md5Utils.md5(url);

            Bitmap bm = loadCachedBitmap();

            if (bm == null) {
                bm = createVideoThumb(url);
            }

            // When both the file and the video yield nothing, the view keeps its current image.
            if (bm != null) {
                ImageLoader.cacheBitmap(bm, cacheKey + SIZE_SUFFIX);
                setBitmapOnView(bm, imageRef);
            }
        }

        public void setBitmapOnView(final Bitmap bitmap, final WeakReference<ImageView> ref) {
            // Views may only be touched on the main thread, so the result is posted to the main
            // looper and applied only if this task is still the view's tag.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    ImageView iv = ref.get();
                    if (iv != null && iv.getTag() == ThumbnailTask.this) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            });
        }

        public Bitmap loadCachedBitmap() {
            Bitmap bm;
            String bitmapCachePath = ImageUtils.getCachePath("hers/video_thumb", cacheKey);
            // decodeFile returns null when no saved thumbnail exists.
            bm = BitmapFactory.decodeFile(bitmapCachePath);
            return bm;
        }

        public Bitmap createVideoThumb(String url) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(
                    url,
                    MediaStore.Video.Thumbnails.MINI_KIND);
            String bitmapSavePath = ImageUtils.getCachePath("hers/video_thumb", cacheKey);
            // PNG is lossless, so the quality value 0 is ignored. Any exception, including a null
            // thumbnail, is swallowed, and the bitmap (possibly null) is still returned.
            try {
                FileOutputStream out = new FileOutputStream(bitmapSavePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.close();
            } catch (Exception e) {
            }

            return bitmap;
        }
    }
}
