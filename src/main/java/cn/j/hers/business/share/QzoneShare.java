/*
 * Shares an image or a web page to Qzone through the Tencent SDK held in tencent. Both share
 * methods check their inputs, build a Bundle of parameters and post the SDK call to the main
 * thread through ShareHelper's handler. Results come back through uiListener, which forwards them
 * to whatever ShareCallback setCallback last stored. shareImage may first need a download:
 * resolveLocalPath gets a callback that calls shareImage again with the file path, or with an
 * empty path on error, and the first call returns 0 meanwhile. Return codes are 0 for a request
 * handed off, 1 when QQ is not installed and 2 for missing inputs.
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
import java.util.ArrayList;

public class QzoneShare extends ShareBase {

    public QzoneShare(Tencent tencent) {
        this.tencent = tencent;
    }

    /**
     * The image must be an existing local file. A remote one goes through the download callback
     * below, and a path that does not exist on disk returns 2 without sharing.
     */
    @Override
    public int shareImage(final Activity activity, final String image) throws ShareException {
        if (activity == null || tencent == null) {
            return 2;
        }
        if (!isQqInstalled()) {
            return 1;
        }

        final String localImage = resolveLocalPath(image, new DownloadCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long contentLength, long downloaded) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                try {
                    shareImage(activity, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onComplete(Object result) {
                onDownloaded((File) result);
            }

            public void onDownloaded(File file) {
                try {
                    shareImage(activity, file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // "download" from resolveLocalPath means the image is still being fetched; the callback
        // will make the real call, so this one reports 0 at once.
        if ("download".equals(localImage)) {
            return 0;
        }

        String path = localImage;
        // An empty path is replaced by the app logo address, which still has to pass the exists
        // check below.
        if (TextUtils.isEmpty(path)) {
            path = "http://img.example/images/sns/comm_icon/app_logo.png";
        }
        if (new File(path).exists()) {
            Bundle params = new Bundle();
            params.putInt("req_type", 3);
            params.putString("summary", "");
            ArrayList<String> imageUrl = new ArrayList<String>();
            if (!TextUtils.isEmpty(path)) {
                imageUrl.add(path);
            }
            params.putStringArrayList("imageUrl", imageUrl);
            publishToQzone(params, activity);
        } else {
            return 2;
        }
        return 0;
    }


    /**
     * Title and summary fall back to fixed defaults when empty. The summary is cut to 256
     * characters, so a 300-character desc keeps its first 256 and a 256-character one is
     * unchanged. An empty url becomes the app download page.
     */
    @Override
    public int shareWebpage(final Activity activity, final String title, final String desc, final String url, final String image) {
        if (activity == null || tencent == null) {
            return 2;
        }
        if (!isQqInstalled()) {
            return 1;
        }

        final Bundle params = new Bundle();
        params.putInt("req_type", 1);

        String content = title;
        if (TextUtils.isEmpty(content)) {
            content = "\u5979\u793e\u533a";
        }
        params.putString("title", content);

        String summaryDesc = desc;
        if (TextUtils.isEmpty(summaryDesc)) {
            summaryDesc = "#\u5979\u793e\u533a\u00b7\u865a\u62df\u8bd5\u8863#";
        }
        content = summaryDesc;
        if (!TextUtils.isEmpty(content)) {
            if (content.length() >= 256) {
                content = content.substring(0, 256);
            }
        }
        params.putString("summary", content);

        params.putString("targetUrl", TextUtils.isEmpty(url) ? "http://www.example/mobile/down/down-app" : url);

        ArrayList<String> imageUrl = new ArrayList<String>();
        if (!TextUtils.isEmpty(image)) {
            // compressThumbnail comes from ShareBase, and its result replaces the given image in
            // the list.
            imageUrl.add(compressThumbnail(image));
        } else {
            imageUrl.add("http://img.example/images/sns/comm_icon/app_logo.png");
        }
        params.putStringArrayList("imageUrl", imageUrl);
        shareToQzone(params, activity);
        return 0;
    }

    /**
     * Posting keeps the SDK call on the main thread whatever thread shareWebpage ran on; tencent
     * is checked again because run happens later.
     */
    private void shareToQzone(final Bundle params, final Activity activity) {
        ShareHelper.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                if (tencent != null) {
                    tencent.shareToQzone(activity, params, uiListener);
                }
            }
        });
    }

    /**
     * Same main-thread posting as shareToQzone, but for the publishToQzone request built by
     * shareImage.
     */
    private void publishToQzone(final Bundle params, final Activity activity) {
        ShareHelper.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                if (tencent != null) {
                    tencent.publishToQzone(activity, params, uiListener);
                }
            }
        });
    }

    private Tencent tencent;

    private ShareCallback listener;

    @Override
    public void setCallback(ShareCallback listener) {
        this.listener = listener;
    }

    /**
     * One listener serves both share paths. It reads listener at the time of each event, so a
     * callback set after the share call still gets the result; with none set, events are dropped.
     */
    private IUiListener uiListener = new IUiListener() {

        @Override
        public void onCancel() {
            if (listener != null) {
                listener.onCancel();
            }
        }

        @Override
        public void onComplete(Object response) {
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onError(UiError error) {
            if (listener != null) {
                listener.onFailure();
            }
        }
    };
}
