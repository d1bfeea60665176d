/*
 * Configures WebView instances, decides how non-web links inside a WebViewActivity are handled,
 * and, as a presenter, sends network requests whose results go to the attached PluginLoadListener
 * view. The static methods set the WebView settings, the user agent, a JavaScript bridge named
 * app_interface and page scaling. exposeBridgeTo adds or removes that same bridge name according
 * to the URL's host. Instance methods keep two lazily built lists: scheme prefixes handed to other
 * apps, and URL fragments that mark history entries to skip when going back. Network callbacks
 * reach the view only while isViewAttached() is true.
 */
package cn.zendador.ui.helper;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.j.guang.DailyNew;
import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.util.StorageUtils;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.j.guang.ui.activity.jsbridge.PluginLoadListener;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.model.PullEntity;
import cn.j.hers.business.model.common.SimpleConfig;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.j.hers.business.network.HttpClient;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WebViewHelper extends BasePresenter<PluginLoadListener> {
    /**
     * Filled once by getSchemes and reused; shouldOverrideUrl matches URLs against these prefixes
     * with startsWith.
     */
    private ArrayList<String> schemes;
    /**
     * Built on first use by getRedirectHosts and not changed afterwards.
     */
    private List<String> redirectHosts;

    /**
     * Applies one fixed configuration: UTF-8 text, font size 16, DOM storage, an app cache in the
     * app's cache directory, databases, wide viewport with overview mode, cookies, JavaScript that
     * may open windows, and the user agent from buildUserAgent. jsInterface is registered as
     * app_interface unconditionally here. exposeBridgeTo uses the same name, so a later call with
     * a URL keeps or removes it. A failure while enabling JavaScript or adding the interface is
     * ignored, and the rest of the setup still applies.
     */
    @SuppressLint("JavascriptInterface")
    public static void setupWebView(final WebView webView, Object jsInterface) {
        WebSettings settings = webView.getSettings();
        Context context = webView.getContext();
        settings.setSupportZoom(false);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDefaultFontSize(16);// 设置默认字号
        settings.setDomStorageEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        // 设置缓存
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(StorageUtils.getCacheDir(context, false).getAbsolutePath());
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);// 设置此属性，可任意比例缩放。大视图模式
        settings.setLoadWithOverviewMode(true); // 和setUseWideViewPort(true)一起解决网页自适应问题

        settings.setCacheMode(WebSettings.LOAD_DEFAULT); // 缓存模式
        // The level checks here and below are needed because these setters do not exist on older
        // API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //https页面不加载http脚本等主动内容
        }

        // 允许cookie
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        String userAgent = buildUserAgent(settings);
        settings.setUserAgentString(userAgent);
        try {
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            webView.addJavascriptInterface(jsInterface, "app_interface");
        } catch (Exception e) {

        }

        // Downloads are not saved by the WebView: the URL goes to whichever app handles
        // ACTION_VIEW. If no app handles it, the exception is only printed.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    webView.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // Above KITKAT the view renders on a software layer. The accessibility reset that follows
        // acts only on API 17.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        disableAccessibilityState(webView.getContext());
    }

    /**
     * The bridge serves only the app's own pages (its domain and the hosts of its configured URLs):
     * it is put on before one of them loads and taken off before any other page loads.
     */
    public static void exposeBridgeTo(WebView webView, Object jsInterface, String url) {
        String host = UrlSigner.getUrlHost(url);
        // Because && binds tighter than ||, the bridge stays if isJcnHost accepts the URL, or if
        // the host is non-null and equals, ignoring case, the host of AppConfig.forumUrl or
        // AppConfig.mobileApiUrl. A URL whose host comes back null can qualify only through
        // isJcnHost.
        if (UrlSigner.isJcnHost(url) || host != null && (host.equalsIgnoreCase(UrlSigner.getUrlHost(AppConfig.forumUrl))
                || host.equalsIgnoreCase(UrlSigner.getUrlHost(AppConfig.mobileApiUrl)))) {
            webView.addJavascriptInterface(jsInterface, "app_interface");
        } else {
            webView.removeJavascriptInterface("app_interface");
        }
    }

    /**
     * Keeps the WebView's own agent and appends the app version and a marker, giving "<agent>
     * v/<version name> app/hers". The fixed Android 5.0 agent string is used only when the default
     * agent is null or empty.
     */
    private static String buildUserAgent(WebSettings settings) {
        String userAgent = settings.getUserAgentString();
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = "Mozilla/5.0 (Linux; U; Android 5.0; zh-cn; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
        }
        userAgent = userAgent + " v/"
                + ScreenUtils.getAppVersionName()
                + " app/hers";
        return userAgent;
    }

    /**
     * On API 17, resets the state of an enabled AccessibilityManager through reflection.
     */
    private static void disableAccessibilityState(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                if (null == context)
                    return;

                AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                // A disabled manager is left alone. Any reflection failure, such as setState being
                // absent from the runtime class, ends in the empty catch.
                if (false == accessibilityManager.isEnabled())
                    return;
                Class<?> AccessibilityManagerClass = accessibilityManager.getClass();
                Method setState = AccessibilityManagerClass.getDeclaredMethod("setState", int.class);
                setState.setAccessible(true);
                setState.invoke(accessibilityManager, 0);// 0 代表将State置空

            } catch (Exception e) {

            }
        }
    }

    /**
     * 修改屏幕放大方式
     */

    public static void enableWideViewport(WebView view) {
        WebSettings webSettings = view.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
    }

    /**
     * Only URLs containing "xiaohongchun" are scaled; for an empty or any other URL the view is
     * left untouched.
     */
    public static void applyXhcScale(WebView webView, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.contains("xiaohongchun")) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebViewHelper.enableWideViewport(webView);
        } else {
            // Below KITKAT the scale is the screen width over 640, as a truncated percent. A
            // 1080-pixel screen gives 1.6875, so 168; a 480-pixel screen gives 75.
            float scale = DailyNew.displayMetrics.widthPixels / 640.0f;
            final int scalePercent = (int) (scale * 100);
            webView.setInitialScale(scalePercent);

            WebSettings webSettings = webView.getSettings();
            webSettings.setUseWideViewPort(true);
        }
    }

    /**
     * Returns false to let the WebView load the URL itself, and true when the URL was handled here
     * or is to be dropped. Empty URLs and those accepted by isHttpUrl load normally. A URL
     * starting with any prefix from getSchemes goes to another app through ACTION_VIEW; a failed
     * launch is printed but still counts as handled.
     */
    public boolean shouldOverrideUrl(WebViewActivity activity, WebView webView, String url) {
        Logger.logVerbose("shouldOverrideUrlLoading ", "" + url);
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (UrlSigner.isHttpUrl(url)) {
            return false;
        }
        List<String> schemes = getSchemes();
        for (String scheme : schemes) {
            if (url.startsWith(scheme)) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        if (url.startsWith("explore")) {
            url = url.replace("explore", "http");
            Uri uri = Uri.parse(url);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } else if (url.startsWith("mailto:")) {
            // The mailto link is split into recipient, subject, body and cc, and ActivityUtils
            // turns these into an email intent.
            MailTo mailTo = MailTo.parse(url);
            activity.startActivity(ActivityUtils.buildEmailIntent(activity, mailTo.getTo(),
                    mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));
            return true;
        } else {
            return true;
        }
    }

    /**
     * Takes prefixes from the ANDROID_SCHEME config entry, uses an empty list when none come back,
     * then appends jcnhers. Because that append leaves the list non-empty, later calls return the
     * cached list without reading the config again.
     */
    public ArrayList<String> getSchemes() {
        if (schemes != null && schemes.size() > 0) {
            return schemes;
        }
        SimpleConfig config = ConfigManager.getInstance().get("ANDROID_SCHEME");
        if (config != null) {
            schemes = config.getSchemes();
        }
        if (schemes == null) {
            schemes = new ArrayList<String>();
        }
        schemes.add("jcnhers");
        return schemes;
    }

    /**
     * 回退
     */
    public boolean goBackSkippingRedirects(WebView webView, boolean hasRedirect, String redirectEntry) {
        if (webView == null) {
            return false;
        }
        // 处理重定向链接
        WebBackForwardList list = webView.copyBackForwardList();
        // size is read before any goBack, so the result compares the skipped steps with the whole
        // history, including the current entry.
        int size = list.getSize();
        int redirectCount = countRedirectSteps(list, hasRedirect, redirectEntry);
        // goBack runs once per counted step. With history A, r1, r2, B and B current, where r1 and
        // r2 match, two steps are counted and r1 ends up current.
        if (redirectCount > 0) {
            for (int i = 0; i < redirectCount; i++) {
                webView.goBack();
            }
        }
        // True only when the count reaches the history size, as with an empty history (0 >= 0).
        // The four-entry example gives 2 < 4, so false.
        return redirectCount >= size;
    }

    private List<String> getRedirectHosts() {
        if (null == redirectHosts) {
            redirectHosts = new ArrayList<String>();
            redirectHosts.add("s.click.taobao.com/t?");
            redirectHosts.add("a.p6ff.com");
            redirectHosts.add("m.taobao.com/2shou/appredirect");
        }
        return redirectHosts;
    }

    /**
     * Walks backwards from the entry before the current one and counts the contiguous run of
     * entries to skip. An entry whose item or URL is null counts one. So does an entry whose
     * lowercased URL starts with http and contains a fragment from getRedirectHosts.
     */
    private int countRedirectSteps(WebBackForwardList list, boolean hasRedirect,
                                   String redirectEntry) {

        if (list == null || list.getSize() < 1) {
            return 0;
        }
        int index = list.getCurrentIndex();
        // At index 0 there is no earlier entry to inspect.
        if (index < 1) {
            return 0;
        }
        int count = 0;
        List<String> redirectHosts = getRedirectHosts();
        for (int i = index - 1; i >= 0; i--) {
            WebHistoryItem item = list.getItemAtIndex(i); // 之前
            if (item == null || item.getUrl() == null) {
                count = count + 1;
                continue;
            }
            // URLs are lowercased before matching, so the fragments must be lower case to ever
            // match.
            String url = item.getUrl().toLowerCase();
            boolean matched = false;
            for (String host : redirectHosts) {
                // 判断前缀是否是http or https
                if (url.startsWith("http") || url.startsWith("https")) {
                    if (url.contains(host)) {
                        count = count + 1;
                        matched = true;
                        break;
                    }
                }
            }
            // This check runs even after a fragment match, so an entry whose extracted id equals
            // redirectEntry while hasRedirect is set can add two to count.
            String id = StringFormatUtils.extractItemId(url);
            if (hasRedirect && !TextUtils.isEmpty(redirectEntry)
                    && id.equals(redirectEntry)) {
                count = count + 1;
                matched = true;
            }
            // Counting stops at the first entry that matches neither rule, so only entries
            // directly behind the current page are skipped.
            if (!matched) {
                break;
            }
        }
        return count;
    }


    /**
     * Does nothing without a plugin code; otherwise it posts the add-to-mine URL through the
     * BasePresenter helper with 12 and the plugin as arguments.
     */
    public void addPluginToMine(MenuPluginPluginEntity plugin, String documentId) {
        if (plugin == null || TextUtils.isEmpty(plugin.code)) {
            return;
        }
        String url = MenuPluginPluginEntity.buildAddToMineUrl(plugin.code, documentId);
        postRequestWithParamsCallback(12, url, null, plugin);
    }

    /**
     * Without network the view gets onNetError at once. Otherwise the code is URL-encoded with the
     * platform default charset by the one-argument URLEncoder.encode, then posted. A non-empty
     * "url" field in the JSON reply goes to onLoadUrlRequested; a reply without one does nothing,
     * and a request error ends in onNetError.
     */
    public void autoLogin(String encodeCode) {
        if (TextUtils.isEmpty(encodeCode)) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(JcnApplication.getApp().getApplicationContext())) {
            notifyLoginFailed();
            return;
        }
        encodeCode = URLEncoder.encode(encodeCode);
        String url = PullEntity.buidAutoLoginUrl(encodeCode);
        HttpClient.postJson(url, null, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                handleAutoLoginResponse((JSONObject) response);
            }


            public void handleAutoLoginResponse(JSONObject response) {
                String url = "";
                if (null != response) {
                    url = response.optString("url");
                }
                if (!TextUtils.isEmpty(url) && isViewAttached()) {
                    getView().onLoadUrlRequested(url);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                notifyLoginFailed();
            }
        }, this);

    }

    /**
     * The view check matters because responses can arrive after the view has been detached.
     */
    private void notifyLoginFailed() {
        if (isViewAttached()) {
            getView().onNetError();
        }
    }

    private void notifyPluginFailed() {
        if (isViewAttached()) {
            getView().onPluginNetError();
        }
    }


    /**
     * Fetches plugin details parsed as MenuPluginPluginEntity. A null result is reported through
     * onPluginNetError, as a request error is, and a result reaches onPluginLoaded only while the
     * view is attached.
     */
    public void loadPluginDetail(String code, String version, String documentId) {
        if (TextUtils.isEmpty(code)) {
            return;
        }
        String url = MenuPluginPluginEntity.getPluginDetialData(code, version, documentId);
        HttpClient.getObject(url, MenuPluginPluginEntity.class, new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        handlePluginDetail((MenuPluginPluginEntity) response);
                    }

                    public void handlePluginDetail(MenuPluginPluginEntity plugin) {
                        if (null == plugin) {
                            notifyPluginFailed();
                            return;
                        }
                        if (isViewAttached()) {
                            getView().onPluginLoaded(plugin);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        notifyPluginFailed();
                    }
                }, this);

    }
}
