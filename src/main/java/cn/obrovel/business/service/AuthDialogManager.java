/*
 * Runs three third-party authorization flows that share one progress dialog held by a lazily
 * created singleton. Each flow shows the dialog, asks the application's component to bind a
 * service with an AuthCallback, and on success hands the JSON either to a JavaScript function in a
 * WebView or to a Handler as a Message. Errors dismiss the dialog and show a toast with the error
 * type and platform code. The Message what value tells the Handler which flow answered: 2, 0 or 1.
 */
package cn.obrovel.business.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import cn.j.guang.library.util.ActivityUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.util.KeyboardUtils;

public class AuthDialogManager {
    private static AuthDialogManager instance;
    /**
     * Kept between calls and passed back to the progress-dialog helper, so repeated flows can
     * reuse one dialog until reset clears it.
     */
    public Dialog dialog;

    private AuthDialogManager() {

    }

    public static AuthDialogManager getInstance() {
        if (instance == null) {
            instance = new AuthDialogManager();
        }
        return instance;
    }

    public void reset() {
        // Dismisses first so a showing dialog is not left on screen once the reference is dropped.
        dismissDialog();
        dialog = null;
    }

    private void showAuthDialog(Activity activity) {
        // Passing the previous dialog lets the helper reuse it instead of stacking a second one.
        dialog = ActivityUtils.showProgressDialog(dialog, activity, "授权中...");
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * 显示toast
     *
     * @param context Context
     * @param content toast content
     */
    public static void showToast(Context context, String content) {
        // A null context returns without a toast instead of failing inside Toast.makeText.
        if (context == null)
            return;
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    // escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled first; if quotes were escaped first, their added backslashes
        // would be doubled again. Example: it's becomes it\'s, and a line break becomes the two
        // characters \n.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void authorize(final Activity activity, final WebView webView, final String jsCallback,
                          final Handler handler) {
        showAuthDialog(activity);
        // Only this flow clears the component before building a new one.
        JcnBizApplication.getInstance().clearComponent();
        JcnBizApplication.getInstance().initComponent(activity).bindWeiboService(new AuthCallback() {
            @Override
            public void onResult(int type, String json) {
                if (webView != null) {
                    // The WebView takes precedence; with jsCallback "cb" and JSON {"a":1} this
                    // loads javascript:cb('{"a":1}'). With neither a WebView nor a Handler, the
                    // result is dropped and only the dialog closes.
                    webView.loadUrl("javascript:" + jsCallback + "('" + escapeJs(json) + "')");
                } else if (handler != null) {
                    Message message = new Message();
                    // what 2 marks this flow's result for the Handler.
                    message.what = 2;
                    message.obj = json;
                    handler.sendMessage(message);
                }
                AuthDialogManager.this.dismissDialog();
            }

            @Override
            public void onError(int type, int errCode) {
                AuthDialogManager.this.dismissDialog();
                String msg = ActivityUtils.getString(JcnBizApplication.getAppContext(),
                        type == 2 ? ResourceIds.StringIds.authorizecancel : ResourceIds.StringIds.authorizefaild);
                msg += " Code:" + type + " PCode:" + errCode;
                AuthDialogManager.showToast(JcnBizApplication.getAppContext(), msg);
            }
        }, activity);
    }

    public void authorizeWithHandler(final Activity activity, final WebView webView, final String jsCallback,
                                     final Handler handler) {
        showAuthDialog(activity);
        JcnBizApplication.getInstance().initComponent(activity).initQqShare(new AuthCallback() {
            @Override
            public void onResult(int type, String json) {
                if (webView != null) {
                    webView.loadUrl("javascript:" + jsCallback + "('" + escapeJs(json) + "')");
                } else if (handler != null) {
                    Message message = new Message();
                    // what 0 marks this flow's result for the Handler.
                    message.what = 0;
                    message.obj = json;
                    handler.sendMessage(message);
                }
                AuthDialogManager.this.dismissDialog();
            }

            @Override
            public void onError(int type, int errCode) {
                AuthDialogManager.this.dismissDialog();
                String msg = ActivityUtils.getString(JcnBizApplication.getAppContext(),
                        type == 2 ? ResourceIds.StringIds.authorizecancel : ResourceIds.StringIds.authorizefaild);
                msg += " Code:" + type + " PCode:" + errCode;
                AuthDialogManager.showToast(JcnBizApplication.getAppContext(), msg);
            }
        }, activity);
    }

    /**
     * 安卓 微信 授权
     * handler as callback
     */
    public void authorizeWechat(final Activity activity, final WebView webView, final String jsCallback, final Handler handler) {
        // Checks the package is installed before showing the dialog, so a missing app only yields
        // a toast and no binding happens.
        boolean isWechatInstalled = KeyboardUtils.isPackageInstalled(activity, "com.tencent.mm");
        if (!isWechatInstalled) {
            showToast(activity, "您未安装微信");
            return;
        }
        showAuthDialog(activity);

        JcnBizApplication.getInstance().initComponent(activity).bindWxService(new AuthCallback() {
            @Override
            public void onResult(int type, String json) {
                if (webView != null) {
                    webView.loadUrl("javascript:" + jsCallback + "('" + escapeJs(json) + "')");
                } else if (handler != null) {
                    Message message = new Message();
                    // what 1 marks this flow's result for the Handler.
                    message.what = 1;
                    message.obj = json;
                    handler.sendMessage(message);
                }
                AuthDialogManager.this.dismissDialog();
            }

            @Override
            public void onError(int type, int errCode) {
                AuthDialogManager.this.dismissDialog();
                String msg = ActivityUtils.getString(JcnBizApplication.getAppContext(),
                        type == 2 ? ResourceIds.StringIds.authorizecancel : ResourceIds.StringIds.authorizefaild);
                msg += " Code:" + type + " PCode:" + errCode;
                AuthDialogManager.showToast(JcnBizApplication.getAppContext(), msg);
            }
        });
    }
}
