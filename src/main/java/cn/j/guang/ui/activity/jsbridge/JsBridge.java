/*
 * Exposes three methods to page JavaScript in a WebView: reload the page, copy a code to the
 * clipboard with a toast, and open the login screen for a result. Each call is posted through the
 * WebView, because JavascriptInterface methods run off the UI thread.
 */
package cn.j.guang.ui.activity.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.j.guang.library.util.ClipboardHelper;
import cn.j.guang.library.web.assist.WebJsInterfaceBase;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.jalrevik.guang.utils.ToastUtils;

/**
 * 桥接类
 */
public class JsBridge extends WebJsInterfaceBase {

    private WebView webView;
    private Activity activity;

    public JsBridge(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
    }

    @JavascriptInterface
    public void localRefresh(final String jsonString) {
        if (webView == null) {
            return;
        }

        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
    }


    /**
     * 复制口令
     */
    @JavascriptInterface
    public void copyCode(final String code) {
        // A null WebView turns every bridge call into a no-op, since the work is posted through
        // it.
        if (webView == null) {
            return;
        }

        webView.post(new Runnable() {
            @Override
            public void run() {
                ClipboardHelper.copyToClipboard(activity, code);
                ToastUtils.showToast(activity, "已复制到剪贴板");
            }
        });
    }

    /**
     * 主站登录
     */
    @JavascriptInterface
    public void login() {
        if (webView == null) {
            return;
        }

        webView.post(new Runnable() {
            @Override
            public void run() {
                // 跳转到登录页
                if (activity != null) {
                    // Request code 107 is what the hosting activity's onActivityResult receives
                    // after login; nothing happens when activity is null.
                    Intent intentService = new Intent(activity, MyLoginActivity.class);
                    // 需要回调
                    activity.startActivityForResult(intentService, 107);
                }
            }
        });

    }
}
