/*
 * Wraps Fresco image loading for the app's views. init must run once before any other call,
 * because it configures and starts Fresco, which every static loader and cache helper uses: a disk
 * cache under external storage, a memory cache sized from the device heap class, and a trim
 * registry that records Fresco's trimmable caches so onTrimMemory can pass system trim levels on
 * to them. The static helpers build drawee hierarchies (placeholder, failure image, rounding,
 * fade) and attach controllers to views, mostly passing the view's current controller as the old
 * one. The remaining helpers read, fill, prefetch into or clear the bitmap cache.
 */
package cn.jalrevik.guang.utils;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ScreenUtils;

import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 图片加载类
 */
public class ImageLoader {
    /**
     * Created on the first getInstance call; init and onTrimMemory are instance methods that share
     * the listeners list through it.
     */
    private static ImageLoader instance;
    private final String TAG = getClass().getSimpleName();
    /**
     * Filled by the trim registry built in init whenever Fresco registers a trimmable cache;
     * onTrimMemory walks it.
     */
    ArrayList<com.facebook.common.memory.MemoryTrimmable> listeners = new ArrayList<com.facebook.common.memory.MemoryTrimmable>();

    /**
     * Put in place of a null or empty path by several loaders below, so those still attach a
     * request instead of returning early.
     */
    public static final String DEFAULT_URL = "http://127.0.0.1/default.png";

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Disk cache limits are 100 MB normally, 60 MB when disk space is low and 20 MB when it is
     * very low, stored in a "cache" folder inside "hers" at the external storage root. The Java
     * transcoder and disabled native code are set together, so decoding and transcoding run
     * without native code.
     */
    public void init(Context context) {
        // for save disk
        File externalSaveHome = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "hers");
        if (!externalSaveHome.exists()) {
            externalSaveHome.mkdirs();
        }
        com.facebook.cache.disk.DiskCacheConfig diskCacheConfig = com.facebook.cache.disk.DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(externalSaveHome)
                .setBaseDirectoryName("cache")
                .setMaxCacheSize(100 * 1024 * 1024L)
                .setMaxCacheSizeOnLowDiskSpace(60 * 1024 * 1024L)
                .setMaxCacheSizeOnVeryLowDiskSpace(20 * 1024 * 1024L)
                .build();
        MemoryCacheParamsSupplier supplier = new MemoryCacheParamsSupplier(context);
        // The no-op registry would discard every registration; overriding registerMemoryTrimmable
        // keeps each trimmable in listeners, the only way onTrimMemory can reach Fresco's caches.
        com.facebook.common.memory.MemoryTrimmableRegistry trimListener = new com.facebook.common.memory.NoOpMemoryTrimmableRegistry() {

            @Override
            public void registerMemoryTrimmable(com.facebook.common.memory.MemoryTrimmable listener) {
                if (listeners != null) listeners.add(listener);
            }
        };
        // for fresco
        com.facebook.drawee.backends.pipeline.Fresco.initialize(
                context,
                com.facebook.imagepipeline.core.ImagePipelineConfig.newBuilder(context)
                        .setDownsampleEnabled(true)
                        .setMainDiskCacheConfig(diskCacheConfig)
                        .setBitmapMemoryCacheParamsSupplier(supplier)
                        .setMemoryTrimmableRegistry(trimListener)
                        .setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY)
                        .setImageTranscoderType(com.facebook.imagepipeline.core.ImageTranscoderType.JAVA_TRANSCODER)
                        .experiment().setNativeCodeDisabled(true)
                        .build(),
                null, false
        );

    }

    /**
     * The equality checks run before the closing >= test, so the exact running and background
     * levels get their own trim types, and TRIM_MEMORY_MODERATE and TRIM_MEMORY_COMPLETE fall to
     * the last branch. TRIM_MEMORY_RUNNING_MODERATE and TRIM_MEMORY_UI_HIDDEN match no branch, so
     * at those levels nothing is trimmed but the level is still logged.
     */
    public void onTrimMemory(int level) {
        if (listeners == null)
            return;
        for (com.facebook.common.memory.MemoryTrimmable listener : listeners) {
            if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                listener.trim(com.facebook.common.memory.MemoryTrimType.OnCloseToDalvikHeapLimit);
            } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                listener.trim(com.facebook.common.memory.MemoryTrimType.OnSystemLowMemoryWhileAppInForeground);
            } else if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                listener.trim(com.facebook.common.memory.MemoryTrimType.OnAppBackgrounded);
            } else if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                listener.trim(com.facebook.common.memory.MemoryTrimType.OnSystemLowMemoryWhileAppInBackground);
            }
        }
        Logger.logDebug(TAG, "onTrimMemory level=" + level);
    }


    /**
     * 构建用户头像占位符
     */
    public static com.facebook.drawee.generic.GenericDraweeHierarchy buildUserHeadHierarchy(Context context) {
        // A null context falls back to the application instance, as in every build method below.
        // Each call builds a new hierarchy, and Fresco does not let one hierarchy serve several
        // views, so call this once per view.
        if (context == null) context = JcnApplication.getInstance();
        Resources res = context.getResources();
        com.facebook.drawee.generic.RoundingParams roundingParams = new com.facebook.drawee.generic.RoundingParams();
        roundingParams.setRoundAsCircle(true);
        // The same drawable serves as placeholder and failure image, so a missing or broken avatar
        // still shows the default head, clipped to a circle.
        Drawable headDrawable = res.getDrawable(R.drawable.ic_my_userhead);
        return new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(res).setFadeDuration(100)
                .setRoundingParams(roundingParams)
                .setPlaceholderImage(headDrawable)
                .setFailureImage(headDrawable)
                .build();
    }


    /**
     * 构建默认图片占位符
     */
    public static com.facebook.drawee.generic.GenericDraweeHierarchy buildDefaultHierarchy(Context context) {
        if (context == null) context = JcnApplication.getInstance();
        Resources res = context.getResources();
        Drawable roundedBkgDrawable = res.getDrawable(R.drawable.ic_imgload_default);
        // All four corners take the feed thumbnail radius from dimension resources.
        com.facebook.drawee.generic.RoundingParams roundingParams = com.facebook.drawee.generic.RoundingParams.fromCornersRadius(res.getDimension(R.dimen.common_feed_thumbimg_radius));

        return new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(res).setFadeDuration(100)
                .setPlaceholderImage(roundedBkgDrawable)
                .setFailureImage(roundedBkgDrawable)
                .setRoundingParams(roundingParams)
                .build();
    }

    /**
     * 构建透明背景占位符
     */
    public static com.facebook.drawee.generic.GenericDraweeHierarchy buildTransparentHierarchy(Context context) {
        if (context == null) context = JcnApplication.getInstance();
        Resources res = context.getResources();
        // A transparent color shows nothing while loading or after a failure; the corners use the
        // bottom-icon radius.
        Drawable roundedBkgDrawable = new ColorDrawable(res.getColor(android.R.color.transparent));
        com.facebook.drawee.generic.RoundingParams roundingParams = com.facebook.drawee.generic.RoundingParams.fromCornersRadius(res.getDimension(R.dimen.common_feed_bottomicon_radius));

        return new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(res).setFadeDuration(100)
                .setPlaceholderImage(roundedBkgDrawable)
                .setFailureImage(roundedBkgDrawable)
                .setRoundingParams(roundingParams)
                .build();
    }

    /**
     * 构建顶部加圆角的透明背景占位符
     */
    public static com.facebook.drawee.generic.GenericDraweeHierarchy buildRoundedHierarchy(Context context) {
        if (context == null) context = JcnApplication.getInstance();
        Resources res = context.getResources();
        Drawable roundedBkgDrawable = new ColorDrawable(res.getColor(android.R.color.transparent));
        int radius = (int) res.getDimension(R.dimen.common_feed_bottomicon_radius);
        com.facebook.drawee.generic.GenericDraweeHierarchyBuilder builder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(res).setFadeDuration(100)
                .setPlaceholderImage(roundedBkgDrawable)
                .setFailureImage(roundedBkgDrawable);
        // fromCornersRadii takes top-left, top-right, bottom-right, bottom-left, so only the two
        // top corners are rounded; the radius is truncated to whole pixels by the int cast.
        return builder.setRoundingParams(com.facebook.drawee.generic.RoundingParams.fromCornersRadii(radius, radius, 0, 0))
                .build();
    }

    /**
     * 构建默认背景占位符
     */
    public static com.facebook.drawee.generic.GenericDraweeHierarchy buildPlainHierarchy(Context context) {
        if (context == null) context = JcnApplication.getInstance();
        Resources res = context.getResources();
        Drawable roundedBkgDrawable = new ColorDrawable(res.getColor(android.R.color.transparent));
        // Same transparent placeholder and failure image as above, but with no rounding at all.
        return new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(res).setFadeDuration(100)
                .setPlaceholderImage(roundedBkgDrawable)
                .setFailureImage(roundedBkgDrawable)
                .build();
    }

    /**
     * 加载图片
     */
    public static void loadImage(@Nullable SimpleDraweeView imageView, @Nullable String url, final String format/*能否显示动画图标*/) {
        loadImage(imageView, null, url, format);
    }

    /**
     * format decides the animated-image badge: a non-empty value other than "gif" never shows it,
     * "gif" always shows it, and an empty value shows it only when the loaded image is animated.
     */
    public static void loadImage(@Nullable SimpleDraweeView imageView, com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy, @Nullable String url, final String format/*能否显示动画图标*/) {
        if (imageView == null) return;
        // The overlay is cleared before anything else, so a reused view does not keep the badge
        // from its previous image even when url turns out empty.
        if (imageView.getHierarchy() != null) imageView.getHierarchy().setOverlayImage(null);
        if (hierarchy != null) imageView.setHierarchy(hierarchy);
        // With an empty url the view keeps its old controller; only the overlay and the optional
        // hierarchy have been changed.
        if (TextUtils.isEmpty(url)) return;

        // The listener holds the view weakly, so a pending load does not keep a discarded view
        // alive; if it was collected, no badge is drawn.
        final WeakReference<SimpleDraweeView> viewRef = new WeakReference<>(imageView);
        com.facebook.drawee.controller.BaseControllerListener listener = new com.facebook.drawee.controller.BaseControllerListener() {

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                if (!TextUtils.isEmpty(format) && !"gif".equals(format)) {
                    return;
                }
                if (TextUtils.isEmpty(format) && anim == null) return;

                SimpleDraweeView view = viewRef.get();
                if (view == null)
                    return;
                // Draws the badge icon 6dp from the left and 6dp above the bottom edge given by
                // the view's layout height. Example: height 300 px, icon 40 px tall, 6dp equal to
                // 18 px gives a top of 300 - 40 - 18 = 242.
                Drawable drawable = new Drawable() {
                    @Override
                    public void draw(@NonNull Canvas canvas) {
                        Bitmap scr = BitmapFactory.decodeResource(view.getResources(), R.drawable.ltj_liebiao_gificon);
                        int spacing = ScreenUtils.dpToPx(6.0F);
                        canvas.drawBitmap(scr, spacing, view.getLayoutParams().height - scr.getHeight() - spacing, null);
                    }

                    @Override
                    public void setAlpha(@IntRange(from = 0, to = 255) int i) {
                    }

                    @Override
                    public void setColorFilter(@Nullable ColorFilter colorFilter) {
                    }

                    @Override
                    public int getOpacity() {
                        return 0;
                    }
                };
                // Bounds come from the layout params, so the badge position follows the size set
                // in the layout rather than the measured size.
                drawable.setBounds(0, 0, view.getLayoutParams().width, view.getLayoutParams().height);
                view.getHierarchy().setOverlayImage(drawable);
            }
        };
        // Decoding the preview frame lets an animated image show a still first frame before the
        // full image is ready.
        com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setImageDecodeOptions(com.facebook.imagepipeline.common.ImageDecodeOptions.newBuilder().setDecodePreviewFrame(true).build())
                .build();
        // Passing the old controller lets Fresco reuse it when the view is rebound, as in
        // scrolling lists.
        com.facebook.drawee.controller.AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(imageView.getController())
                .setControllerListener(listener)
                .build();
        imageView.setController(controller);
    }


    /**
     * 加载图片
     *
     * @param hierarchy 默认图
     */
    public static void loadImage(com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy, SimpleDraweeView userHead, String path) {
        loadImage(hierarchy, userHead, path, false);
    }

    /**
     * Unlike most loaders here, the hierarchy is applied without a null check, and an empty path
     * becomes DEFAULT_URL instead of ending the call.
     */
    public static void loadImage(com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy, SimpleDraweeView userHead, String path, boolean autoPlayGif) {
        if (userHead == null) return;
        Uri uri = Uri.parse(TextUtils.isEmpty(path) ? DEFAULT_URL : path);
        if (autoPlayGif) {
            // Only this branch turns on automatic animation playback; setImageURI in the other
            // branch leaves animations stopped.
            com.facebook.drawee.controller.AbstractDraweeController byteArrayDrawable = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build();
            userHead.setHierarchy(hierarchy);
            userHead.setController(byteArrayDrawable);
        } else {
            userHead.setHierarchy(hierarchy);
            userHead.setImageURI(uri);
        }
    }


    public static void loadImage(SimpleDraweeView imageView, String path) {
        loadImage(imageView, path, false);
    }

    /**
     * Despite its name, this two-argument form goes through loadImage with autoplay on, not
     * through the three-argument loadImageWithController.
     */
    public static void loadImageWithController(SimpleDraweeView imageView, String path) {
        loadImage(imageView, path, true);
    }

    /**
     * @param autoPlayGif 是否自动播放(默认不播放)
     */
    public static void loadImage(SimpleDraweeView imageView, String path, boolean autoPlayGif) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(path)) {
            path = DEFAULT_URL;
        }
        if (autoPlayGif) {
            imageView.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(path))
                    .setAutoPlayAnimations(true)
                    .build());
        } else {
            imageView.setImageURI(path);
        }
    }

    public static void loadImageWithController(SimpleDraweeView imageView, String path, boolean play) {
        if (imageView == null) {
            return;
        }
        com.facebook.imagepipeline.common.ImageDecodeOptions decodeOptions = com.facebook.imagepipeline.common.ImageDecodeOptions.newBuilder()
                .setDecodePreviewFrame(true)
                .build();
        // As in loadImage, an empty path becomes DEFAULT_URL; play only turns autoplay on and
        // never forces it off.
        Uri uri = Uri.parse(TextUtils.isEmpty(path) ? DEFAULT_URL : path);
        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        builder.setOldController(imageView.getController());
        if (play) {
            builder.setAutoPlayAnimations(true);
        }
        builder.setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri)
                .setImageDecodeOptions(decodeOptions)
                .build());
        imageView.setController(builder.build());
    }


    public static void loadResourceImage(SimpleDraweeView imageView, int resId, boolean play) {
        if (imageView == null) {
            return;
        }
        com.facebook.imagepipeline.common.ImageDecodeOptions decodeOptions = com.facebook.imagepipeline.common.ImageDecodeOptions.newBuilder()
                .setDecodePreviewFrame(true)
                .build();
        // Builds a Uri with Fresco's res scheme and the resource id as its path, so a bundled
        // drawable goes through the same pipeline and decode options as a remote image.
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(resId)).build();
        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        builder.setOldController(imageView.getController());
        if (play) {
            builder.setAutoPlayAnimations(true);
        }
        builder.setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri)
                .setImageDecodeOptions(decodeOptions)
                .build());
        imageView.setController(builder.build());
    }

    /**
     * 加载网络图, 可优化内存
     *
     * @param cacheSize 加载图片大小
     */
    public static void loadImage(SimpleDraweeView imageView, String path, com.facebook.imagepipeline.common.ResizeOptions cacheSize) {
        loadImage(imageView, path, cacheSize, false);
    }

    public static void loadImage(SimpleDraweeView imageView, String path, com.facebook.imagepipeline.common.ResizeOptions cacheSize, boolean play) {
        if (imageView == null) {
            return;
        }
        Uri uri = Uri.parse(TextUtils.isEmpty(path) ? DEFAULT_URL : path);
        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        builder.setOldController(imageView.getController());
        if (play) {
            builder.setAutoPlayAnimations(true);
        }
        // Resize options make Fresco decode a smaller bitmap, which cuts memory use; without them
        // the image decodes at full size.
        if (cacheSize != null) {
            builder.setImageRequest(com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(cacheSize)
                    .build());
        } else {
            builder.setUri(uri);
        }
        imageView.setController(builder.build());
    }

    public static boolean bindController(@Nullable String uri, @Nullable DraweeView draweeView,
                                         @Nullable com.facebook.drawee.controller.ControllerListener listener) {
        return bindController(uri, draweeView, false, listener);
    }

    /**
     * Returns false and binds nothing when the listener, view or uri is missing, so a listener is
     * required even if the caller only wants to load.
     */
    public static boolean bindController(@Nullable String uri, @Nullable DraweeView draweeView,
                                         boolean play, @Nullable com.facebook.drawee.controller.ControllerListener listener) {
        if (listener == null || draweeView == null || TextUtils.isEmpty(uri))
            return false;
        com.facebook.drawee.controller.AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(uri))
                .setAutoPlayAnimations(play)
                .setOldController(draweeView.getController())
                .setControllerListener(listener)
                .build();
        draweeView.setController(controller);
        return true;
    }

    public static boolean bindResizedController(@Nullable String uri, @Nullable DraweeView draweeView,
                                                boolean play, @Nullable com.facebook.drawee.controller.ControllerListener listener, int reqW, int reqH) {
        if (listener == null || draweeView == null || TextUtils.isEmpty(uri))
            return false;
        // The third ResizeOptions argument caps the bitmap dimension, here at 5 * 1024 = 5120
        // pixels, on top of the requested width and height.
        com.facebook.imagepipeline.common.ResizeOptions resizeOptions = new com.facebook.imagepipeline.common.ResizeOptions(reqW, reqH, 5 * 1024);
        com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(TextUtils.isEmpty(uri) ? DEFAULT_URL : uri))
                .setResizeOptions(resizeOptions)
                .build();
        com.facebook.drawee.controller.AbstractDraweeController controller = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setOldController(draweeView.getController())
                .setImageRequest(request)
                .setControllerListener(listener)
                .setAutoPlayAnimations(play)
                .build();
        draweeView.setController(controller);
        return true;
    }

    /**
     * 加载图片完成(设置ImageView比例), 高固定, 宽跟随比例
     */
    public static void loadImageScaleHeight(@Nullable String uri, @Nullable DraweeView draweeView, @Nullable final LinearLayout.LayoutParams llp) {
        // A null view or params throws NullPointerException at once, while an empty uri makes
        // bindController return false, so the view and params stay as they were.
        if (llp == null || draweeView == null) throw new NullPointerException();
        com.facebook.drawee.controller.BaseControllerListener listener = new com.facebook.drawee.controller.BaseControllerListener() {

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                if (!(imageInfo instanceof com.facebook.imagepipeline.image.ImageInfo)) return;
                com.facebook.imagepipeline.image.ImageInfo info = (com.facebook.imagepipeline.image.ImageInfo) imageInfo;
                // compute the width from the image's aspect ratio
                llp.width = (llp.height * info.getWidth()) / info.getHeight();
                // The params object is changed in place and set again so the view measures with
                // the new width.
                draweeView.setLayoutParams(llp);
            }
        };
        bindController(uri, draweeView, listener);
    }

    /**
     * 加载图片完成(设置ImageView比例), 宽固定, 高跟随比例
     */
    public static void loadImageScaleWidth(@Nullable String uri, @Nullable DraweeView draweeView, @Nullable final RelativeLayout.LayoutParams rlp) {
        if (rlp == null || draweeView == null) throw new NullPointerException();
        com.facebook.drawee.controller.BaseControllerListener listener = new com.facebook.drawee.controller.BaseControllerListener() {

            @Override
            public void onFinalImageSet(String id, Object imageInfo, Animatable anim) {
                if (!(imageInfo instanceof com.facebook.imagepipeline.image.ImageInfo)) return;
                com.facebook.imagepipeline.image.ImageInfo info = (com.facebook.imagepipeline.image.ImageInfo) imageInfo;
                // compute the height from the image's aspect ratio
                rlp.height = (rlp.width * info.getHeight()) / info.getWidth();
                draweeView.setLayoutParams(rlp);
            }
        };
        bindController(uri, draweeView, listener);
    }


    /**
     * The context is only checked for null. FULL_FETCH lets the request go to the network, and the
     * image is put in both the decoded bitmap cache and the encoded disk cache.
     */
    public static void prefetch(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path))
            return;
        final com.facebook.imagepipeline.core.ImagePipeline imagePipeline = com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline();
        com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(path))
                .setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH)
                .build();
        imagePipeline.prefetchToBitmapCache(imageRequest, null);
        imagePipeline.prefetchToDiskCache(imageRequest, null);
    }

    /**
     * This form needs a postprocessor; without one, or without a view or uri, it returns false and
     * leaves the view unchanged.
     */
    public static boolean loadImageWithRequest(@Nullable String uri, @Nullable DraweeView draweeView, @Nullable com.facebook.imagepipeline.request.Postprocessor requestOptions) {
        if (requestOptions == null || draweeView == null || TextUtils.isEmpty(uri))
            return false;
        com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri))
                .setPostprocessor(requestOptions)
                .build();
        com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(draweeView.getController())
                .build();
        draweeView.setController(controller);
        return true;
    }

    /**
     * Here the postprocessor and listener are optional; the built controller is returned, or null
     * when the view or uri is missing.
     */
    public static com.facebook.drawee.backends.pipeline.PipelineDraweeController loadImageWithRequest(@Nullable String uri, @Nullable DraweeView draweeView, @Nullable com.facebook.imagepipeline.request.Postprocessor requestOptions,
                                                                   @Nullable com.facebook.drawee.controller.ControllerListener listener) {
        if (draweeView == null || TextUtils.isEmpty(uri))
            return null;
        com.facebook.imagepipeline.request.ImageRequestBuilder requestBuilder = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));
        if (requestOptions != null) requestBuilder.setPostprocessor(requestOptions);
        com.facebook.imagepipeline.request.ImageRequest request = requestBuilder.build();
        com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder draweeControllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                .setOldController(draweeView.getController())
                .setImageRequest(request);
        if (listener != null) draweeControllerBuilder.setControllerListener(listener);
        com.facebook.drawee.backends.pipeline.PipelineDraweeController controller = (com.facebook.drawee.backends.pipeline.PipelineDraweeController) draweeControllerBuilder.build();
        draweeView.setController(controller);
        return controller;
    }


    @Nullable
    public static Bitmap getBitmapSync(@NonNull String uri) {
        Uri url = Uri.parse(uri);
        final com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>>
                dataSource = com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchImageFromBitmapCache(
                com.facebook.imagepipeline.request.ImageRequest.fromUri(url),
                com.facebook.common.executors.CallerThreadExecutor.getInstance());
        try {
            com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage> imageReference = dataSource.getResult();
            if (imageReference != null) {
                try {
                    com.facebook.imagepipeline.image.CloseableImage image = imageReference.get();
                    // Only a bitmap result has a bitmap to give; any other result type gives null.
                    Bitmap bitmap = image instanceof com.facebook.imagepipeline.image.CloseableBitmap ? ((com.facebook.imagepipeline.image.CloseableBitmap) image).getUnderlyingBitmap() : null;
                    if (bitmap != null) {
                        return bitmap;
                    }
                } finally {
                    // Both the image reference and the data source are closed in finally blocks,
                    // on the return path too, so neither holds the cache entry after the call.
                    com.facebook.common.references.CloseableReference.closeSafely(imageReference);
                }
            }
        } finally {
            dataSource.close();
        }
        return null;
    }


    public static boolean cacheBitmap(@Nullable Bitmap bitmap, @Nullable String uri) {
        if (bitmap == null || TextUtils.isEmpty(uri)) return false;
        // An existing entry is never replaced; the call then returns false, as for a null bitmap
        // or empty uri.
        if (isInMemoryCache(uri))
            return false;
        // The key is built the same way as for a normal request to this uri, so later loads of the
        // uri hit this entry. The caller still shows the bitmap, so an evicted entry leaves it to
        // the GC, and both references are closed once it is cached.
        com.facebook.cache.common.CacheKey cacheKey = com.facebook.imagepipeline.cache.DefaultCacheKeyFactory.getInstance().getBitmapCacheKey(com.facebook.imagepipeline.request.ImageRequest.fromUri(uri), null);
        com.facebook.common.references.CloseableReference bitmapRef = com.facebook.common.references.CloseableReference.of(new com.facebook.imagepipeline.image.CloseableStaticBitmap(bitmap,
                value -> { }, com.facebook.imagepipeline.image.ImmutableQualityInfo.FULL_QUALITY, 0));
        // The cache hands back its own reference to the stored entry, or null; it is closed at
        // once because nothing here reads it.
        com.facebook.common.references.CloseableReference.closeSafely(com.facebook.drawee.backends.pipeline.Fresco.getImagePipelineFactory().getBitmapMemoryCache().cache(cacheKey, bitmapRef));
        com.facebook.common.references.CloseableReference.closeSafely(bitmapRef);
        return true;
    }


    /**
     * Checks only the decoded bitmap memory cache; an image held only in the disk cache gives
     * false.
     */
    public static boolean isInMemoryCache(@Nullable String uri) {
        if (TextUtils.isEmpty(uri)) return false;
        return com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().isInBitmapMemoryCache(Uri.parse(uri));
    }

    /**
     * Empties the memory caches only; the disk cache configured in init keeps its files.
     */
    public static void clearMemoryCache() {
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches();
    }

    private void resume() {
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().pause();
    }

    private void pause() {
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().resume();
    }


    public void onAppStateChanged(int state) {
        switch (state) {
            case 0:
                pause();
                break;
            case 2:
                resume();
                break;
            default:
                break;
        }
    }


    /**
     * Fresco reads the bitmap memory cache limits through get(), which builds fresh params from
     * the heap class each time.
     */
    public static class MemoryCacheParamsSupplier implements com.facebook.common.internal.Supplier {

        private final ActivityManager activityManager;

        @Override
        public Object get() {
            return getParams();
        }

        public MemoryCacheParamsSupplier(Context context) {
            this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        public com.facebook.imagepipeline.cache.MemoryCacheParams getParams() {
            // Allows at most 256 cached entries; the eviction queue size, eviction queue entries
            // and per-entry size are left unbounded.
            return new com.facebook.imagepipeline.cache.MemoryCacheParams(computeMemoryCacheSize(), 256, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        /**
         * Heap class in MB becomes bytes. Below 32 MB the cache gets 4 MB, from 32 up to 64 MB it
         * gets 6 MB, and from 64 MB a sixth of the heap. Example: a 192 MB class gives 201326592 /
         * 6 = 33554432 bytes, 32 MB.
         */
        private int computeMemoryCacheSize() {
            final int availableHeapSizeInBytes = Math.min(activityManager.getMemoryClass() * 1024 * 1024, Integer.MAX_VALUE);
            int maxSize = 4 * 1024 * 1024;
            if (availableHeapSizeInBytes >= 32 * 1024 * 1024 && availableHeapSizeInBytes < 64 * 1024 * 1024) {
                maxSize = 6 * 1024 * 1024;
            } else if (availableHeapSizeInBytes >= 64 * 1024 * 1024) {
                // Only releases before Honeycomb take the fixed 8 MB; later ones scale with the
                // heap.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    maxSize = 8 * 1024 * 1024;
                } else {
                    maxSize = availableHeapSizeInBytes / 6;
                }
            }
            return maxSize;
        }
    }
}
