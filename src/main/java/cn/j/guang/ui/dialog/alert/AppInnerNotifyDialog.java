/*
 * Shows an in-app notice as a dialog whose body is a WebView, sized from the notice's width and
 * height percentages and filled with either inline HTML or a page URL. The constructor stores the
 * notice and onCreate does all the work. onCreate reports a show event, makes the window untitled,
 * cancelable and transparent, and wires a WebViewClient. That client sends custom-scheme links out
 * to other activities and loads all other links in place through loadPage. Page scripts can close
 * the dialog through the InJavaScriptLocalObj bridge.
 */
package cn.j.guang.ui.dialog.alert;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.web.assist.FileChooserChromeClient;
import cn.j.guang.library.web.assist.WebJsInterfaceBase;
import cn.zendador.ui.helper.WebViewHelper;
import cn.j.hers.business.util.UrlSigner;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.PullEntity;

/**
 * 应用内系统通知对话框
 *
 */
public class AppInnerNotifyDialog extends Dialog {

    /**
     * Notice to display; when null, onCreate returns right after wiring the WebView, so the layout
     * keeps its default size and nothing is loaded.
     */
    private PullEntity.PullShowContent notice;

    public AppInnerNotifyDialog(Context context, PullEntity.PullShowContent notice) {
        super(context);
        this.notice = notice;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_app_innernotify, null));

        //添加展示事件
        EventReporter.reportEvent(JcnApplication.getAppContext(), "inapp_notice_show");

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        WebView webView = (WebView) findViewById(R.id.webView);
        WebViewHelper.setupWebView(webView, new InJavaScriptLocalObj());

        webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
        webView.getBackground().setAlpha(0);

        webView.setWebChromeClient(new FileChooserChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                // Links with these prefixes leave the WebView for whatever activity handles them;
                // if none exists the exception is ignored, and the link is still reported as
                // handled so the WebView never tries to load it.
                if (url.startsWith("jcnhers") || url.startsWith("jcnguang") || url.startsWith("taobao")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app installed to handle this scheme
                    }
                    return true;
                } else if (url.startsWith("explore")) {
                    String realUrl = url.replace("explore", "http");
                    Uri uri = Uri.parse(realUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getContext().startActivity(intent);
                    return true;
                } else {
                    // Returning true keeps every in-place navigation going through loadPage, so
                    // followed links get the same bridge and parameter handling as the first page.
                    loadPage(view, url);
                    return true;
                }
            }
        });

        LinearLayout all = (LinearLayout) findViewById(R.id.layout_all);
        if (notice == null) return;
        //预设宽高限制
        int limitWidth = (int) (ScreenUtils.getScreenWidth() - 2 * ScreenUtils.dpToPx(12.0F));
        // Caps keep a 12dp margin on each side horizontally, and exclude the status bar plus 33dp
        // above and below vertically.
        int limitHeight = (int) ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(getContext()) - 2 * ScreenUtils.dpToPx(33.0F);
        //当前宽高
        int currentWidth = (int) (ScreenUtils.getScreenWidth() * notice.weight_pct / 100f);
        int currentHeight = (int) ((ScreenUtils.getScreenHeight() - ScreenUtils.getStatusBarHeight(getContext())) * notice.height_pct / 100f);

        // Requested sizes are clamped to the caps: on a 1080px screen at density 3, limitWidth is
        // 1080 - 72 = 1008, so weight_pct 80 gives 864 and weight_pct 100 gives 1080, clamped to
        // 1008.
        all.getLayoutParams().width = currentWidth < limitWidth ? currentWidth : limitWidth;
        all.getLayoutParams().height = currentHeight < limitHeight ? currentHeight : limitHeight;

        //APP内弹窗内容的显示
        if (!TextUtils.isEmpty(notice.content_html)) {
            // Inline HTML wins over content_url when both are present.
            webView.loadDataWithBaseURL(null, notice.content_html, "text/html", "UTF-8", null);
        } else if (!TextUtils.isEmpty(notice.content_url)) {
            loadPage(webView, notice.content_url);
        } else {
            // With neither HTML nor URL there is nothing to show, so the dialog closes itself.
            dismiss();
        }
    }

    /**
     * Hands a new bridge object to WebViewHelper for this URL before loading, and adds common
     * parameters only to URLs that UrlSigner.isJcnHost accepts.
     */
    private void loadPage(WebView view, String url) {
        WebViewHelper.exposeBridgeTo(view, new InJavaScriptLocalObj(), url);
        if (UrlSigner.isJcnHost(url)) {
            view.loadUrl(StringFormatUtils.appendCommonParams(url));
        } else {
            view.loadUrl(url);
        }
    }

    /**
     * Object exposed to page scripts; its annotated method lets the HTML close the dialog itself.
     */
    public class InJavaScriptLocalObj extends WebJsInterfaceBase {
        @JavascriptInterface
        public void closeAppInnerDialog() {
            dismiss();
        }
    }
}
