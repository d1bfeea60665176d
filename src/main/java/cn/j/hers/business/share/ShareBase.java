/*
 * Shared helpers for share handlers: turning image addresses into local files, shrinking large
 * local images into thumbnails, and checking by package name whether two apps are installed.
 * resolveLocalPath and compressThumbnail both hand remote addresses back unchanged, so a caller
 * can resolve an address first and then compress the result. The class keeps no state of its own.
 * Each helper works only from its arguments and app-wide singletons, and subclasses supply the
 * ShareHandler actions.
 */
package cn.j.hers.business.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import cn.j.guang.library.util.BitmapDecodeOptions;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.share2.ShareHandler;
import cn.j.hers.business.util.ImageCacheUtil;
import cn.j.hers.business.util.UrlSigner;

import java.io.File;

public abstract class ShareBase implements ShareHandler {

    /**
     * 尝试解析远程图片为本地地址<br>
     * 如果本地缓存无效，同时又传入了下载回调，则开始下载并返回 "download"
     *
     * @return 如果是远程地址，会尝试转换成本地地址
     */
    protected String resolveLocalPath(String url, DownloadCallback<File> callback) {
        // Local paths, and anything else UrlSigner does not treat as an HTTP address, are returned
        // as given.
        if (!UrlSigner.isHttpUrl(url)) {
            return url;
        }

        // 优先使用图片缓存
        if (ImageCacheUtil.isCached(Uri.parse(url))) {
            File cache = ImageCacheUtil.getCachedFile(Uri.parse(url));
            if (cache != null && cache.exists()) {
                return cache.getAbsolutePath();
            }
        }

        // The literal "download" is a marker, not a path: callers must check for it and wait for
        // the callback to deliver the file. Without a callback, the remote URL itself is returned.
        if (callback != null) {
            ImageDownloader.getInstance().downloadFile(this, url, callback);
            return "download";
        } else {
            return url;
        }
    }

    protected String compressThumbnail(String path) {
        // Empty paths, remote addresses, missing files and directories all come back unchanged.
        if (TextUtils.isEmpty(path) || UrlSigner.isHttpUrl(path)) {
            return path;
        }

        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            return path;
        }

        Bitmap compressed = null;

        try {
            BitmapDecodeOptions sizeInfo = ImageUtils.readImageSize(path);
            // Only images over 19,600 pixels are shrunk. A 200 by 100 image (20,000) gets a
            // thumbnail, while one exactly 140 by 140 is left alone and its own path is returned.
            if (sizeInfo.getWidth() * sizeInfo.getHeight() > (140 * 140)) {
                // 压缩缩略图
                compressed = ShareBitmapUtil.decodeThumbnailFile(path, 140, 140, true);

                // The thumbnail is written beside the source as "<path>.thumb", so repeated calls
                // for one source use the same file name.
                String thumbPath = path + ".thumb";
                path = thumbPath;
                ImageUtils.compressBitmapToFile(compressed, thumbPath);
            }
        } catch (Exception ignored) {
            // ignored
        } finally {
            // The bitmap is only needed until it has been written, so it is recycled here on every
            // path out of the try block.
            if (compressed != null && !compressed.isRecycled()) {
                compressed.recycle();
            }
        }

        return path;
    }

    protected boolean isQqInstalled() {
        // Installed means ScreenUtils finds package info for the package name; null counts as not
        // installed.
        return ScreenUtils.getPackageInfoByName(JcnBizApplication.getInstance(), "com.tencent.mobileqq") != null;
    }

    protected boolean isWeiboInstalled() {
        return ScreenUtils.getPackageInfoByName(JcnBizApplication.getInstance(), "com.sina.weibo") != null;
    }

    @Override
    public int shareMiniProgram(Activity activity, String originalId, String path, String title, String thumbnailUrl, ShareInfoEntity.WXMiniProgram miniProgram) {
        return 0;
    }
}
