/*
 * Builds QQ share requests for a single image or a webpage link as Bundles and hands them to the
 * Tencent SDK on the main thread. Both share methods return 2 when there is no activity or SDK
 * client, 1 when QQ is not installed, and 0 once a request is posted or a download is pending.
 * shareImage may first resolve the image to a local file, and the download callbacks call
 * shareImage again with the resulting path. The shared qqListener turns each SDK outcome into a
 * call on whatever ShareCallback was set last.
 */
package cn.j.hers.business.share;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.share2.ShareCallback;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

/**
 * QQ分享
 */

public class QqShareHelper extends ShareBase {
    /**
     * SDK client for every request; while it is null both share methods return 2 without building
     * a bundle.
     */
    private Tencent tencent;

    public QqShareHelper(Tencent tencent) {
        this.tencent = tencent;
    }

    /**
     * Sent as the "cflag" extra in both request types; nothing here changes it, so every request
     * carries 2.
     */
    private int shareFlag = 2;

    private ShareCallback callback;

    @Override
    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    @Override
    public int shareImage(final Activity activity, final String imageUrl) {
        if (null == activity || null == tencent) {
            return 2;
        } else {
            if (!isQqInstalled()) {
                return 1;
            }
            // resolveLocalPath either gives a path usable now or the string "download"; in the
            // second case these callbacks re-enter shareImage later with the file's path, or with
            // "" on error, and the code returned by that inner call is dropped.
            String url = resolveLocalPath(imageUrl, new DownloadCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(long current, long total) {
                }

                @Override
                public void onComplete(Object result) {
                    onDownloaded((File)result);
                }

                @Override
                public void onError(int code, String message) {
                    try {
                        shareImage(activity, "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void onDownloaded(File file) {
                    try {
                        shareImage(activity, file.getAbsolutePath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // 0 here only means the share is waiting on the download, not that anything reached QQ
            // yet.
            if ("download".equals(url)) {
                return 0;
            }
            // A path naming no existing file ends with 2 and no request, so no listener event
            // follows.
            if (!new File(url).exists()) {
                return 2;
            } else {
                final Bundle bundle = new Bundle();
                // The image request sends a local file path under imageLocalUrl, while
                // shareWebpage uses request type 1 with targetUrl and a remote imageUrl.
                bundle.putInt("req_type", 5);
                bundle.putString("imageLocalUrl",
                        TextUtils.isEmpty(url) ? "http://images.app.example/images/sns/comm_icon/logo_app.png" : url);
                bundle.putString("appName", "返回她社区");
                bundle.putInt("cflag", shareFlag);
                doShareToQq(bundle, activity);
                return 0;
            }

        }
    }

    @Override
    public int shareWebpage(Activity activity, String title, String summary, String url, String imageUrl) {
        if (null == activity || null == tencent) {
            return 2;
        } else {
            if (!isQqInstalled()) {
                return 1;
            }

            final Bundle bundle = new Bundle();
            bundle.putInt("req_type", 1);
            bundle.putString("title",
                    TextUtils.isEmpty(title) ? "她社区" : title);
            bundle.putString("summary",
                    TextUtils.isEmpty(summary) ? "#她社区·虚拟试衣#" : ((!TextUtils.isEmpty(summary) && summary.length() >= 256) ? summary.substring(0, 256) : summary));
            bundle.putString("targetUrl",
                    TextUtils.isEmpty(url) ? "http://www.app.example/mobile/down/down-app" : url);
            bundle.putString("imageUrl",
                    TextUtils.isEmpty(imageUrl) ? "http://images.app.example/images/sns/comm_icon/logo_app.png" : compressThumbnail(imageUrl));
            bundle.putString("appName", "返回她社区");
            bundle.putInt("cflag", shareFlag);
            doShareToQq(bundle, activity);
            return 0;
        }
    }

    /**
     * One listener is shared by every request and reads callback when the SDK reports back, so a
     * setCallback made between starting a share and its result redirects that result.
     */
    private IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            if (callback != null) {
                callback.onSuccess();
            }
        }

        @Override
        public void onError(UiError uiError) {
            if (callback != null) {
                callback.onFailure();
            }
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel();
            }
        }
    };

    private void doShareToQq(final Bundle params, final Activity activity) {
        // Posting through the shared main-looper Handler keeps the SDK call on the main thread
        // even when shareImage is re-entered from a download callback; tencent is checked again
        // because the post runs later.
        ShareHelper.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (tencent != null) {
                    tencent.shareToQQ(activity, params, qqListener);
                }
            }
        });
    }

}
