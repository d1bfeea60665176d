package cn.j.guang.library.web.assist;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebChromeClient that routes a page's file input to openFileChooser, the form older WebViews
 * call, so one override serves every Android version. Without an override the choice is
 * cancelled.
 */
public class FileChooserChromeClient extends WebChromeClient {

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        uploadMsg.onReceiveValue(null);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams params) {
        String[] types = params != null ? params.getAcceptTypes() : null;
        String acceptType = types != null && types.length > 0 ? types[0] : "";
        openFileChooser(new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
            }
        }, acceptType, params != null && params.isCaptureEnabled() ? "camera" : "");
        return true;
    }
}
