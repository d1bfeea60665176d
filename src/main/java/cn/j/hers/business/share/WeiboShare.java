/*
 * Shares to Weibo by building one message from optional text, image and web page parts and handing
 * it to the client stored in shareClient. Both public share methods go through sendWebpage:
 * shareImage passes only the image, while shareWebpage passes title, description, url and image.
 * If the image first needs downloading, the callback calls shareWebpage again with the file path,
 * or with an empty path on error, and the first call returns 0. No result reaches a ShareCallback.
 */
package cn.j.hers.business.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.j.guang.library.util.ImageUtils;
import cn.talrolor.hers.business.R;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.share2.ShareCallback;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

/**
 * Weibo share channel. setCallback is empty, so results are not reported back.
 */
public class WeiboShare extends ShareBase {

    public WeiboShare(com.sina.weibo.sdk.d.a_2 weiboApi) {
        this.shareClient = weiboApi;
    }

    @Override
    public void setCallback(ShareCallback listener) {
    }

    /**
     * With url, title and desc null, only the image part can be added to the message.
     */
    @Override
    public int shareImage(Activity activity, String path) throws Exception {
        return sendWebpage(activity, null, null, null, path, null);
    }

    @Override
    public int shareWebpage(Activity activity, String title, String desc, String url, String imagePath) {
        return sendWebpage(activity, url, title, desc, imagePath, imagePath);
    }

    private int sendWebpage(final Activity activity, final String url, final String title, final String desc,
                            final String image, final String imagePath2) {
        // Returns 1 when Weibo is not installed, before any download starts.
        if (!isWeiboInstalled()) {
            return 1;
        }

        // "download" returned here means the fetch is still running and the callback will repeat
        // the share.
        final String localImage = resolveLocalPath(image, new DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long contentLength, long downloaded) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                shareWebpage(activity, title, desc, url, "");
            }

            @Override
            public void onComplete(Object result) {
                onDownloaded((File) result);
            }

            public void onDownloaded(File file) {
                shareWebpage(activity, title, desc, url, file.getAbsolutePath());
            }
        });

        if ("download".equals(localImage)) {
            return 0;
        }

        com.sina.weibo.sdk.api.a_2 message = new com.sina.weibo.sdk.api.a_2();
        // The title text is cut to 80 characters, so a 100-character title keeps its first 80.
        if (!TextUtils.isEmpty(title)) {
            message.b = createTextObject(title.length() > 80 ? title.substring(0, 80) : title);
        }
        // The image is attached only when it exists as a local file; otherwise the message is sent
        // without it.
        if (!TextUtils.isEmpty(localImage) && new File(localImage).exists()) {
            message.c = createImageObject(localImage);
        }
        // A page part is added only for a non-empty url, with an empty title and description
        // passed.
        if (!TextUtils.isEmpty(url)) {
            message.a = createWebpageObject(url, "", "");
        }

        // Always returns 0 once the message is handed over, whatever the client then does with it.
        shareClient.a(message, false);
        return 0;
    }

    private com.sina.weibo.sdk.d.a_2 shareClient;

    private static TextObject createTextObject(String text) {
        TextObject textObject = new TextObject();
        textObject.a = text;
        return textObject;
    }

    private static ImageObject createImageObject(String path) {
        ImageObject imageObject = new ImageObject();
        imageObject.b = path;
        return imageObject;
    }

    /**
     * Each call gets a fresh random UUID and a 128x128 JPEG at quality 85 made from the bundled
     * share icon, first extracted at 80x80 and then scaled up. If building the thumbnail throws,
     * the error is printed and the object is still returned without the encoded bytes.
     */
    private static WebpageObject createWebpageObject(String url, String title, String desc) {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.e = UUID.randomUUID().toString();
        mediaObject.f = title;
        mediaObject.g = desc;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // 设置缩略图
            Bitmap temp = ImageUtils.extractThumbnailFromResource(
                    R.drawable.weixin_share_icon, 80, 80);
            Bitmap thumb = Bitmap.createScaledBitmap(temp, 128, 128, true);
            thumb.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            mediaObject.h = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing is guarded so that a failure while creating or closing the stream does not
            // escape.
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        mediaObject.c = url;

        mediaObject.a = mediaObject.f;

        return mediaObject;
    }
}
