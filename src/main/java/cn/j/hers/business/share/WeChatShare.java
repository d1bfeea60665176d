/*
 * Builds WeChat SDK messages for a web page or a local image and sends them to the scene held in
 * the scene field. Both share methods first check the API and the installed app, then turn the
 * image into a local path through resolveLocalPath. When that answers "download", the method
 * returns at once, and the download callback later calls it again with the fetched file. thumbData
 * turns the image, or a bundled icon, into the compressed thumbnail bytes that every message
 * carries.
 */
package cn.j.hers.business.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.R;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.share2.ShareCallback;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;

/**
 * WeChat share of a web page or an image to one scene (chat session unless set otherwise). Returns
 * 0 when sent or deferred to a download, 1 when WeChat is not installed, and 2 otherwise. The
 * result comes back through WXEntryActivity to the callback kept by ShareHelper.
 */
public class WeChatShare extends ShareBase {

    protected IWXAPI wxApi;
    /**
     * Defaults to a chat session; WxShare changes it to the timeline, and setScene only affects
     * shares made after the call.
     */
    protected int scene = SendMessageToWX.Req.WXSceneSession;

    public WeChatShare(IWXAPI wxApi) {
        this.wxApi = wxApi;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    /**
     * Empty: the share outcome does not pass through this object, so the callback given here is
     * not kept.
     */
    @Override
    public void setCallback(ShareCallback callback) {
    }

    /**
     * Appends the current time in ms to the type; "webpage" at 12345 ms gives "webpage12345".
     */
    protected String createTransaction(String type) {
        return type + System.currentTimeMillis();
    }

    @Override
    public int shareWebpage(final Activity activity, final String title, final String desc,
                            final String url, final String image) {
        // A missing API or activity gives 2 before isWXAppInstalled, so a null API is never
        // called.
        if (wxApi == null || activity == null) {
            return 2;
        }
        if (!wxApi.isWXAppInstalled()) {
            return 1;
        }
        // A "download" answer means the image is still being fetched. The callback later re-enters
        // shareWebpage with the file path, which runs every check again.
        String localImage = resolveLocalPath(image, new DownloadCallback<File>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long downloaded, long total) {
            }

            @Override
            public void onComplete(File result) {
                // This second call gets a local path, so it builds and sends the message itself;
                // its return code goes nowhere.
                shareWebpage(activity, title, desc, url, result.getAbsolutePath());
            }

            @Override
            public void onError(int code, String message) {
                // Without the image the bundled icon becomes the thumbnail.
                shareWebpage(activity, title, desc, url, "");
            }
        });
        // 0 is returned here before anything has been sent to WeChat.
        if ("download".equals(localImage)) {
            return 0;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        // A missing url falls back to a fixed page address, so the message always has a link.
        webpage.webpageUrl = TextUtils.isEmpty(url) ? "http://www.example/mobile/down/down-app" : url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // An empty title is replaced by a fixed default title.
        String msgTitle = TextUtils.isEmpty(title) ? "\u5979\u793e\u533a" : title;
        // Cut to 128 characters: a 200-character title keeps its first 128, and one of exactly 128
        // comes out unchanged, since substring(0, 128) returns the whole string.
        msg.title = msgTitle.length() >= 128 ? msgTitle.substring(0, 128) : msgTitle;
        String msgDesc = TextUtils.isEmpty(desc) ? "#\u5979\u793e\u533a\u00b7\u865a\u62df\u8bd5\u8863#" : desc;
        // The same rule applies at 256 characters for the description, whose empty case also gets
        // a fixed default.
        msg.description = msgDesc.length() >= 256 ? msgDesc.substring(0, 256) : msgDesc;
        // An empty or missing local path makes thumbData fall back to the bundled icon.
        msg.thumbData = thumbData(localImage);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        // true only means the request was handed to WeChat; a false becomes the generic failure 2.
        return wxApi.sendReq(req) ? 0 : 2;
    }

    @Override
    public int shareImage(final Activity activity, String path) throws Exception {
        if (wxApi == null || activity == null) {
            return 2;
        }
        if (!wxApi.isWXAppInstalled()) {
            return 1;
        }
        // Same deferral as in shareWebpage, but a failed download ends with no share and no retry.
        String localImage = resolveLocalPath(path, new DownloadCallback<File>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long downloaded, long total) {
            }

            @Override
            public void onComplete(File result) {
                try {
                    // An exception from the repeated call is only printed, because the original
                    // caller has already returned.
                    shareImage(activity, result.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        if ("download".equals(localImage)) {
            return 0;
        }
        // An image share needs a real file, so a missing one is failure 2 rather than falling back
        // to the icon.
        if (TextUtils.isEmpty(localImage) || !new File(localImage).exists()) {
            return 2;
        }

        WXImageObject imageObject = new WXImageObject();
        // The message carries the path, not the image bytes; only the thumbnail is embedded.
        imageObject.imagePath = localImage;
        WXMediaMessage msg = new WXMediaMessage(imageObject);
        msg.thumbData = thumbData(localImage);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransaction("img");
        req.message = msg;
        req.scene = scene;
        return wxApi.sendReq(req) ? 0 : 2;
    }

    /**
     * A thumbnail of the local image, or of the bundled share icon when there is none, kept under
     * WeChat's 32 KB limit.
     */
    private byte[] thumbData(String localImage) {
        Bitmap thumb;
        // Checked here too because shareWebpage passes an empty path after a failed download.
        if (TextUtils.isEmpty(localImage) || !new File(localImage).exists()) {
            // Both sources are decoded to a 140 by 140 target; this one comes from the app's
            // drawable.
            thumb = ShareBitmapUtil.decodeThumbnailResource(JcnBizApplication.getInstance(),
                    R.drawable.weixin_share_icon, 140, 140, true);
        } else {
            thumb = ShareBitmapUtil.decodeThumbnailFile(localImage, 140, 140, true);
        }
        // A failed decode leaves the message without a thumbnail instead of throwing.
        return thumb == null ? null : ShareBitmapUtil.compressUnder32K(thumb, true);
    }
}
