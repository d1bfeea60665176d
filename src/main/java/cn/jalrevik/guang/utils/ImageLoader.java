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
import cn.j.hers.business.util.BaseImageLoader;

import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 图片加载类
 */
public class ImageLoader extends BaseImageLoader {
    private static ImageLoader instance;
    private final String TAG = getClass().getSimpleName();
    ArrayList<com.facebook.common.g.c_2> listeners = new ArrayList<com.facebook.common.g.c_2>();

    public static final String DEFAULT_URL = "http://127.0.0.1/default.png";

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void init(Context context) {
        // for save disk
        File externalSaveHome = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "hers");
        if (!externalSaveHome.exists()) {
            externalSaveHome.mkdirs();
        }
        // Disk cache under external storage "hers/cache": 100 MB maximum, 60 MB when space is low,
        // 20 MB when space is very low.
        com.facebook.b.b.c_2 diskCacheConfig = com.facebook.b.b.c_2.a(context)
                .a(externalSaveHome)
                .a("cache")
                .a(100 * 1024 * 1024L)
                .b(60 * 1024 * 1024L)
                .c(20 * 1024 * 1024L)
                .a();
        MemoryCacheParamsSupplier supplier = new MemoryCacheParamsSupplier(context);
        com.facebook.common.g.d_2 trimListener = new com.facebook.common.g.d_2() {

            @Override
            public void a(com.facebook.common.g.c_2 listener) {
                // Each listener that the pipeline registers through this callback is kept, so that
                // onTrimMemory can forward system trim events to it. The list only grows.
                if (listeners != null) listeners.add(listener);
            }
        };
        // for fresco
        com.facebook.drawee.a.a.c_2.a(
                context,
                com.facebook.imagepipeline.a.a.a_2.a(context, new f.x())
                        .a(true)
                        .a(diskCacheConfig)
                        .a(supplier)
                        .a(trimListener)
                        .a()
        );

    }

    public void onTrimMemory(int level) {
        if (listeners == null)
            return;
        for (com.facebook.common.g.c_2 listener : listeners) {
            // Only these four trim levels are forwarded. Levels below TRIM_MEMORY_MODERATE that
            // match none of them, such as TRIM_MEMORY_UI_HIDDEN, reach no listener. Every listener
            // gets the same event for a given level.
            if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                listener.a(com.facebook.common.g.b_2.OnCloseToDalvikHeapLimit);
            } else if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                listener.a(com.facebook.common.g.b_2.OnSystemLowMemoryWhileAppInForeground);
            } else if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                listener.a(com.facebook.common.g.b_2.OnAppBackgrounded);
            } else if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
                listener.a(com.facebook.common.g.b_2.OnSystemLowMemoryWhileAppInBackground);
            }
        }
        Logger.d(TAG, "onTrimMemory level=" + level);
    }


    /**
     * 构建用户头像占位符
     */
    public static com.facebook.drawee.f.a_2 buildUserHeadHierarchy(Context context) {
        if (context == null) context = JcnApplication.getInstance();
        Resources res = context.getResources();
        com.facebook.drawee.f.e_2 roundingParams = new com.facebook.drawee.f.e_2();
        roundingParams.a(true);
        Drawable headDrawable = res.getDrawable(R.drawable.ic_my_userhead);
        return new com.facebook.drawee.f.b_2(res).a(100)
                .a(roundingParams)
                .a(headDrawable)
                .c(headDrawable)
                .t();
    }


    /**
     * 构建默认图片占位符
     */
    public static com.facebook.drawee.f.a_2 buildDefaultHierarchy(Context context) {
        if (context == null) context = JcnApplication.getInstance();
        Resources res = context.getResources();
        Drawable roundedBkgDrawable = res.getDrawable(R.drawable.ic_imgload_default);
        com.facebook.drawee.f.e_2 roundingParams = com.facebook.drawee.f.e_2.b(res.getDimension(R.dimen.common_feed_thumbimg_radius));

        return new com.facebook.drawee.f.b_2(res).a(100)
                .a(roundedBkgDrawable)
                .c(roundedBkgDrawable)
                .a(roundingParams)
                .t();
    }

    /**
     * 构建透明背景占位符
     */
    public static com.facebook.drawee.f.a_2 buildTransparentHierarchy(Context context) {
        if (context == null) context = JcnApplication.getInstance();
        Resources res = context.getResources();
        Drawable roundedBkgDrawable = new ColorDrawable(res.getColor(android.R.color.transparent));
        com.facebook.drawee.f.e_2 roundingParams = com.facebook.drawee.f.e_2.b(res.getDimension(R.dimen.common_feed_bottomicon_radius));

        return new com.facebook.drawee.f.b_2(res).a(100)
                .a(roundedBkgDrawable)
                .c(roundedBkgDrawable)
                .a(roundingParams)
                .t();
    }

    /**
     * 构建顶部加圆角的透明背景占位符
     */
    public static com.facebook.drawee.f.a_2 buildRoundedHierarchy(Context context) {
        if (context == null) context = JcnApplication.getInstance();
        Resources res = context.getResources();
        Drawable roundedBkgDrawable = new ColorDrawable(res.getColor(android.R.color.transparent));
        int radius = (int) res.getDimension(R.dimen.common_feed_bottomicon_radius);
        com.facebook.drawee.f.b_2 builder = new com.facebook.drawee.f.b_2(res).a(100)
                .a(roundedBkgDrawable)
                .c(roundedBkgDrawable);
        return builder.a(com.facebook.drawee.f.e_2.b(radius, radius, 0, 0))
                .t();
    }

    /**
     * 构建默认背景占位符
     */
    public static com.facebook.drawee.f.a_2 buildPlainHierarchy(Context context) {
        if (context == null) context = JcnApplication.getInstance();
        Resources res = context.getResources();
        Drawable roundedBkgDrawable = new ColorDrawable(res.getColor(android.R.color.transparent));
        return new com.facebook.drawee.f.b_2(res).a(100)
                .a(roundedBkgDrawable)
                .c(roundedBkgDrawable)
                .t();
    }

    /**
     * 加载图片
     */
    public static void loadImage(@Nullable SimpleDraweeView imageView, @Nullable String url, final String format/*能否显示动画图标*/) {
        loadImage(imageView, null, url, format);
    }

    public static void loadImage(@Nullable SimpleDraweeView imageView, com.facebook.drawee.f.a_2 hierarchy, @Nullable String url, final String format/*能否显示动画图标*/) {
        if (imageView == null) return;
        // The previous overlay is cleared first, so a gif badge from an earlier bind does not stay
        // on a reused view.
        if (imageView.getHierarchy() != null) imageView.getHierarchy().e(null);
        if (hierarchy != null) imageView.setHierarchy(hierarchy);
        // An empty url returns after the hierarchy reset, so the view keeps its placeholder and no
        // request is made.
        if (TextUtils.isEmpty(url)) return;

        // The listener holds only a weak reference, so a pending load does not keep a detached
        // view alive.
        final WeakReference<SimpleDraweeView> viewRef = new WeakReference<>(imageView);
        com.facebook.drawee.c.c_2 listener = new com.facebook.drawee.c.c_2() {

            @Override
            public void a(String id, Object imageInfo, Animatable anim) {
                // A non-empty format other than "gif" never shows the badge. An empty format shows
                // it only when the result is animated.
                if (!TextUtils.isEmpty(format) && !"gif".equals(format)) {
                    return;
                }
                if (TextUtils.isEmpty(format) && anim == null) return;

                SimpleDraweeView view = viewRef.get();
                if (view == null)
                    return;
                Drawable drawable = new Drawable() {
                    @Override
                    public void draw(@NonNull Canvas canvas) {
                        // The badge is drawn 6 dp from the left and bottom edges, measured against
                        // the layout height. The icon resource is decoded again on every draw.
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
                // Bounds come from the layout params, so the badge assumes explicit pixel sizes
                // rather than match_parent or wrap_content.
                drawable.setBounds(0, 0, view.getLayoutParams().width, view.getLayoutParams().height);
                view.getHierarchy().e(drawable);
            }
        };
        com.facebook.imagepipeline.l.b_2 request = com.facebook.imagepipeline.l.c_2.a(Uri.parse(url))
                .a(com.facebook.imagepipeline.d.a_2.b().a(true).h())
                .n();
        com.facebook.drawee.c.a_2 controller = com.facebook.drawee.a.a.c_2.a()
                .b(request)
                .a(imageView.getController())
                .a(listener)
                .k();
        imageView.setController(controller);
    }


    /**
     * 加载图片
     *
     * @param hierarchy 默认图
     */
    public static void loadImage(com.facebook.drawee.f.a_2 hierarchy, SimpleDraweeView userHead, String path) {
        loadImage(hierarchy, userHead, path, false);
    }

    public static void loadImage(com.facebook.drawee.f.a_2 hierarchy, SimpleDraweeView userHead, String path, boolean autoPlayGif) {
        if (userHead == null) return;
        // An empty path loads DEFAULT_URL, so the view always gets a request and its last image is
        // replaced.
        Uri uri = Uri.parse(TextUtils.isEmpty(path) ? DEFAULT_URL : path);
        if (autoPlayGif) {
            com.facebook.drawee.c.a_2 byteArrayDrawable = com.facebook.drawee.a.a.c_2.a()
                    .a(uri)
                    .a(true)
                    .k();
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
            imageView.setController(com.facebook.drawee.a.a.c_2.a()
                    .a(Uri.parse(path))
                    .a(true)
                    .k());
        } else {
            imageView.setImageURI(path);
        }
    }

    public static void loadImageWithController(SimpleDraweeView imageView, String path, boolean play) {
        if (imageView == null) {
            return;
        }
        com.facebook.imagepipeline.d.a_2 decodeOptions = com.facebook.imagepipeline.d.a_2.b()
                .a(true)
                .h();
        Uri uri = Uri.parse(TextUtils.isEmpty(path) ? DEFAULT_URL : path);
        com.facebook.drawee.a.a.e_2 builder = com.facebook.drawee.a.a.c_2.a();
        builder.a(imageView.getController());
        if (play) {
            builder.a(true);
        }
        builder.b(com.facebook.imagepipeline.l.c_2.a(uri)
                .a(decodeOptions)
                .n());
        imageView.setController(builder.k());
    }


    public static void loadResourceImage(SimpleDraweeView imageView, int resId, boolean play) {
        if (imageView == null) {
            return;
        }
        com.facebook.imagepipeline.d.a_2 decodeOptions = com.facebook.imagepipeline.d.a_2.b()
                .a(true)
                .h();
        // The "res" scheme with the resource id as path loads a drawable resource through the same
        // pipeline.
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(resId)).build();
        com.facebook.drawee.a.a.e_2 builder = com.facebook.drawee.a.a.c_2.a();
        builder.a(imageView.getController());
        if (play) {
            builder.a(true);
        }
        builder.b(com.facebook.imagepipeline.l.c_2.a(uri)
                .a(decodeOptions)
                .n());
        imageView.setController(builder.k());
    }

    /**
     * 加载网络图, 可优化内存
     *
     * @param cacheSize 加载图片大小
     */
    public static void loadImage(SimpleDraweeView imageView, String path, com.facebook.imagepipeline.d.d_2 cacheSize) {
        loadImage(imageView, path, cacheSize, false);
    }

    public static void loadImage(SimpleDraweeView imageView, String path, com.facebook.imagepipeline.d.d_2 cacheSize, boolean play) {
        if (imageView == null) {
            return;
        }
        Uri uri = Uri.parse(TextUtils.isEmpty(path) ? DEFAULT_URL : path);
        com.facebook.drawee.a.a.e_2 builder = com.facebook.drawee.a.a.c_2.a();
        builder.a(imageView.getController());
        if (play) {
            builder.a(true);
        }
        if (cacheSize != null) {
            builder.b(com.facebook.imagepipeline.l.c_2.a(uri)
                    .a(cacheSize)
                    .n());
        } else {
            builder.a(uri);
        }
        imageView.setController(builder.k());
    }

    public static boolean bindController(@Nullable String uri, @Nullable DraweeView draweeView,
                                         @Nullable com.facebook.drawee.c.d_2 listener) {
        return bindController(uri, draweeView, false, listener);
    }

    public static boolean bindController(@Nullable String uri, @Nullable DraweeView draweeView,
                                         boolean play, @Nullable com.facebook.drawee.c.d_2 listener) {
        // All three inputs are required. False means nothing was bound, and the view keeps its
        // current controller.
        if (listener == null || draweeView == null || TextUtils.isEmpty(uri))
            return false;
        com.facebook.drawee.c.a_2 controller = ((com.facebook.drawee.a.a.e_2) com.facebook.drawee.a.a.c_2.a()
                .a(Uri.parse(uri))
                .a(play)
                .a(draweeView.getController())
                .a(listener))
                .k();
        draweeView.setController(controller);
        return true;
    }

    public static boolean bindResizedController(@Nullable String uri, @Nullable DraweeView draweeView,
                                                boolean play, @Nullable com.facebook.drawee.c.d_2 listener, int reqW, int reqH) {
        if (listener == null || draweeView == null || TextUtils.isEmpty(uri))
            return false;
        // The third argument 5 * 1024 is passed together with the requested width and height.
        com.facebook.imagepipeline.d.d_2 resizeOptions = new com.facebook.imagepipeline.d.d_2(reqW, reqH, 5 * 1024);
        com.facebook.imagepipeline.l.b_2 request = com.facebook.imagepipeline.l.c_2.a(Uri.parse(TextUtils.isEmpty(uri) ? DEFAULT_URL : uri))
                .a(resizeOptions)
                .n();
        com.facebook.drawee.c.a_2 controller = com.facebook.drawee.a.a.c_2.a()
                .a(draweeView.getController())
                .b(request)
                .a(listener)
                .a(play)
                .k();
        draweeView.setController(controller);
        return true;
    }

    /**
     * 加载图片完成(设置ImageView比例), 高固定, 宽跟随比例
     */
    public static void loadImageScaleHeight(@Nullable String uri, @Nullable DraweeView draweeView, @Nullable final LinearLayout.LayoutParams llp) {
        // Both the params and the view are required, and missing ones throw immediately. The
        // params are mutated once the image loads.
        if (llp == null || draweeView == null) throw new NullPointerException();
        com.facebook.drawee.c.c_2 listener = new com.facebook.drawee.c.c_2() {

            @Override
            public void a(String id, Object imageInfo, Animatable anim) {
                if (!(imageInfo instanceof com.facebook.imagepipeline.h.f_2)) return;
                com.facebook.imagepipeline.h.f_2 info = (com.facebook.imagepipeline.h.f_2) imageInfo;
                // compute the width from the image's aspect ratio
                llp.width = (llp.height * info.a()) / info.b();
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
        com.facebook.drawee.c.c_2 listener = new com.facebook.drawee.c.c_2() {

            @Override
            public void a(String id, Object imageInfo, Animatable anim) {
                if (!(imageInfo instanceof com.facebook.imagepipeline.h.f_2)) return;
                com.facebook.imagepipeline.h.f_2 info = (com.facebook.imagepipeline.h.f_2) imageInfo;
                // compute the height from the image's aspect ratio
                rlp.height = (rlp.width * info.b()) / info.a();
                draweeView.setLayoutParams(rlp);
            }
        };
        bindController(uri, draweeView, listener);
    }


    public static void prefetch(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path))
            return;
        final com.facebook.imagepipeline.e.g_2 imagePipeline = com.facebook.drawee.a.a.c_2.c();
        com.facebook.imagepipeline.l.b_2 imageRequest = com.facebook.imagepipeline.l.c_2.a(Uri.parse(path))
                .a(com.facebook.imagepipeline.l.b_2.b_3.FULL_FETCH)
                .n();
        // Both calls are made with the same request and no caller context.
        imagePipeline.c(imageRequest, null);
        imagePipeline.d(imageRequest, null);
    }

    public static boolean loadImageWithRequest(@Nullable String uri, @Nullable DraweeView draweeView, @Nullable com.facebook.imagepipeline.l.e_2 requestOptions) {
        if (requestOptions == null || draweeView == null || TextUtils.isEmpty(uri))
            return false;
        com.facebook.imagepipeline.l.b_2 request = com.facebook.imagepipeline.l.c_2.a(Uri.parse(uri))
                .a(requestOptions)
                .n();
        com.facebook.drawee.a.a.d_2 controller = (com.facebook.drawee.a.a.d_2) com.facebook.drawee.a.a.c_2.a()
                .b(request)
                .a(draweeView.getController())
                .k();
        draweeView.setController(controller);
        return true;
    }

    public static com.facebook.drawee.a.a.d_2 loadImageWithRequest(@Nullable String uri, @Nullable DraweeView draweeView, @Nullable com.facebook.imagepipeline.l.e_2 requestOptions,
                                                                   @Nullable com.facebook.drawee.c.d_2 listener) {
        if (draweeView == null || TextUtils.isEmpty(uri))
            return null;
        com.facebook.imagepipeline.l.c_2 requestBuilder = com.facebook.imagepipeline.l.c_2.a(Uri.parse(uri));
        if (requestOptions != null) requestBuilder.a(requestOptions);
        com.facebook.imagepipeline.l.b_2 request = requestBuilder.n();
        com.facebook.drawee.a.a.e_2 draweeControllerBuilder = com.facebook.drawee.a.a.c_2.a()
                .a(draweeView.getController())
                .b(request);
        if (listener != null) draweeControllerBuilder.a(listener);
        com.facebook.drawee.a.a.d_2 controller = (com.facebook.drawee.a.a.d_2) draweeControllerBuilder.k();
        draweeView.setController(controller);
        return controller;
    }


    @Nullable
    public static Bitmap getBitmapSync(@NonNull String uri) {
        Uri url = Uri.parse(uri);
        final com.facebook.c.c_2<com.facebook.common.h.a_2<com.facebook.imagepipeline.h.c_2>>
                dataSource = com.facebook.drawee.a.a.c_2.c().a(
                com.facebook.imagepipeline.l.b_2.a(url),
                com.facebook.common.b.a_2.a());
        try {
            // Blocks the calling thread until the pipeline returns, so this method must not run on
            // the main thread.
            com.facebook.common.h.a_2<com.facebook.imagepipeline.h.c_2> imageReference = dataSource.d();
            if (imageReference != null) {
                try {
                    com.facebook.imagepipeline.h.c_2 image = imageReference.a();
                    // The cast assumes a static bitmap result. Other result types would throw
                    // ClassCastException.
                    Bitmap bitmap = ((com.facebook.imagepipeline.h.b_2) image).f();
                    if (bitmap != null) {
                        return bitmap;
                    }
                } finally {
                    // The reference is released even on return. The returned Bitmap stays valid
                    // only while some other reference or the cache still holds it.
                    com.facebook.common.h.a_2.c(imageReference);
                }
            }
        } finally {
            // The data source is always closed, whether or not a bitmap was found.
            dataSource.h();
        }
        return null;
    }


    public static boolean cacheBitmap(@Nullable Bitmap bitmap, @Nullable String uri) {
        if (bitmap == null || TextUtils.isEmpty(uri)) return false;
        // An entry that is already cached is left in place, and false is returned.
        if (isInMemoryCache(uri))
            return false;
        // The key is built the same way as for a normal request to this uri, so later loads of the
        // uri hit this entry.
        com.facebook.b.a.d_2 cacheKey = com.facebook.imagepipeline.c.j.a().a(com.facebook.imagepipeline.l.b_2.a(uri), null);
        com.facebook.common.h.a_2 bitmapRef = com.facebook.common.h.a_2.a(new com.facebook.imagepipeline.h.d_2(bitmap,
                com.facebook.imagepipeline.b.g_2.a(), com.facebook.imagepipeline.h.g_2.a, 0));
        com.facebook.drawee.a.a.c_2.b().d().a(cacheKey, bitmapRef);
        return true;
    }


    public static boolean isInMemoryCache(@Nullable String uri) {
        if (TextUtils.isEmpty(uri)) return false;
        return com.facebook.drawee.a.a.c_2.c().a(Uri.parse(uri));
    }

    public static void clearMemoryCache() {
        com.facebook.drawee.a.a.c_2.c().a();
    }

    private void resume() {
        com.facebook.drawee.a.a.c_2.c().c();
    }

    private void pause() {
        com.facebook.drawee.a.a.c_2.c().d();
    }


    public void onAppStateChanged(int state) {
        switch (state) {
            // Only states 0 and 2 act. Every other value leaves the pipeline state unchanged.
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


    public static class MemoryCacheParamsSupplier implements com.facebook.common.d.k {

        private final ActivityManager activityManager;

        @Override
        public Object b() {
            return getParams();
        }

        public MemoryCacheParamsSupplier(Context context) {
            this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        public com.facebook.imagepipeline.c.u getParams() {
            // Only the first limit is computed. 256 limits the entry count, and the other limits
            // are left unbounded.
            return new com.facebook.imagepipeline.c.u(computeMemoryCacheSize(), 256, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        private int computeMemoryCacheSize() {
            // getMemoryClass() is in megabytes, so this is the heap limit in bytes. The int
            // product already wraps before Math.min sees it, so the min does not guard against
            // overflow.
            final int availableHeapSizeInBytes = Math.min(activityManager.getMemoryClass() * 1024 * 1024, Integer.MAX_VALUE);
            // The 4 MB default holds for heaps under 32 MB. Heaps of 32 to 64 MB get 6 MB.
            int maxSize = 4 * 1024 * 1024;
            if (availableHeapSizeInBytes >= 32 * 1024 * 1024 && availableHeapSizeInBytes < 64 * 1024 * 1024) {
                maxSize = 6 * 1024 * 1024;
            } else if (availableHeapSizeInBytes >= 64 * 1024 * 1024) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    maxSize = 8 * 1024 * 1024;
                } else {
                    // On heaps of 64 MB or more, the cache gets a sixth of the heap. Example: a
                    // 192 MB memory class gives 32 MB.
                    maxSize = availableHeapSizeInBytes / 6;
                }
            }
            return maxSize;
        }
    }
}
