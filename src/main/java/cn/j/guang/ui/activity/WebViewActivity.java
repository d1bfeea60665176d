/*
 * Hosts a WebView whose page comes from the launching intent, a deep link, a scheme notification
 * extra, or a plugin record that WebViewHelper fetches. Startup runs onPrepareViews, which wires
 * the views, JsBridge and the WebView clients. Then onPrepareProperties tries handleDeepLink, then
 * handleSchemeIntent, then initFromIntent. Each path that loads a page calls initShareHelper
 * before prepareUrl, so shareHelper exists when loadUrl and handleUrlOverride expose the bridge.
 * Results from other screens flow back into the page as file-chooser URIs, base64 images or
 * uploaded URL lists, passed to the JavaScript function that ShareHelper names. The back key and
 * the title-bar arrow both walk WebView history before exitPage finishes the activity.
 */
package cn.j.guang.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.jalrevik.guang.utils.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.web.assist.FileChooserChromeClient;
import cn.j.guang.ui.activity.jsbridge.JsBridge;
import cn.j.guang.ui.activity.jsbridge.PluginLoadListener;
import cn.j.guang.ui.activity.jsbridge.ShareHelper;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.activity.mine.setting.PluginSettingActivity;
import cn.zendador.ui.helper.ActivityHelper;
import cn.zendador.ui.helper.WebViewHelper;
import cn.j.guang.ui.model.WebShareInfo;
import cn.j.guang.ui.view.progress.NumberProgressBar;
import cn.jalrevik.guang.utils.AppUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.ad.model.ads.DeepLink;
import cn.j.hers.business.event.BusinessEvents;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.transfer.upload.UploadTask;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.HuodongEntity;
import cn.j.hers.business.model.my.MenuBaseEntity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.obrovel.business.service.AuthDialogManager;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.presenter.login.view.LoginCallback;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 通用 WebView 页面
 */
public class WebViewActivity extends BaseFooterActivity implements View.OnClickListener, PluginLoadListener {
    private static final String TAG = "WebViewActivity";

    private WebView webView = null;
    private ProgressBar loadingBar = null;
    private LinearLayout shareLayout = null;
    /**
     * Armed by isNewUrl when a new request id is seen. onPageStarted consumes it: it posts a check
     * that stops loading and finishes the activity when the back-forward list has no current
     * entry, then disarms it.
     */
    private boolean shouldFinishOnBlank;
    /**
     * Set by applyUrlFlags when a loaded URL carries a noBack=1 or noback=1 flag. Nothing here
     * resets it, so from then on canGoBackInWebView returns false and back exits the page.
     */
    private boolean hasNoBackFlag;
    private String url;
    /**
     * Selects the setup branch in initFromIntent. Elsewhere 8 means isEditGroupWeb, 10 gives the
     * title-bar settings button, 11 enables returnToMine, and 18 turns on post_link_click
     * reporting.
     */
    private int fromType;// 来源
    private String title;
    private boolean isChangeTag;
    /**
     * Assigned only for fromType 2 or 11 from the towebextra extra. A tap on the share layout
     * copies it into jsShareInfo.
     */
    private ShareInfoEntity shareInfo;		//微信微博等平台分享的对象
    /**
     * Built when the title-bar share button is tapped. onResume loads its result URL once and then
     * clears it.
     */
    private ShareInfoEntity platformShareInfo;
    /**
     * Set only for fromType 5. While non-null, onPageFinished calls the page's changeImgSrc and
     * onResume may load its gotoUrl.
     */
    private HuodongEntity huodongEntity = null;
    /**
     * Holds the value StringFormatUtils.extractItemId returned for the last request counted as
     * new, not a full URL. isNewUrl compares against it, cookie sync and goBackSkippingRedirects
     * receive it, and each back step resets it to an empty string.
     */
    private String lastUrl;
    /**
     * Set by prepareUrl from the UrlSigner host check on the entry URL. When true, isNewUrl
     * ignores requests whose extracted id equals lastUrl.
     */
    private boolean isRedirect;
    /**
     * Set by prepareUrl. When true, isNewUrl always returns false, so cookies are never synced and
     * shouldFinishOnBlank is never armed.
     */
    private boolean isBlocked;
    private MenuPluginPluginEntity pluginEntity;
    private ShareHelper shareHelper;
    private WebViewHelper webHelper;
    private LinearLayout titleLayout;
    private AlertView deepLinkDialog;
    /**
     * Share object that decides which result URL onResume loads after a share. It is set by the
     * ShareHelper callback or from shareInfo on a share tap, and cleared when an image is returned
     * for requests 102, 104, 202 and 204.
     */
    private ShareInfoEntity jsShareInfo = null;
    private RelativeLayout tabLayout;
    /**
     * Passed to ShareHelper.setActivityInfo. It stays 0 unless fromType is 2, 4, 5 or 11.
     */
    private int sourceType;
    private ActionFrom actionFrom;
    private LinearLayout uploadLayout;
    private NumberProgressBar uploadProgressBar;
    private TextView uploadTip;
    /**
     * Paths of the current upload batch. For a single-image upload (request 101) this is an empty
     * list.
     */
    private List<String> imagePaths;
    /**
     * Number of images in the batch. The next upload is started only while uploadIndex is below
     * this.
     */
    private int uploadTotal = 0;
    /**
     * Zero-based position of the image being uploaded. It advances after each success or failure.
     */
    private int uploadIndex = 0;
    /**
     * Remote URLs of images that uploaded successfully, in upload order. finishUploads sends them
     * to the page.
     */
    private List<String> uploadedUrls = new ArrayList<String>();
    /**
     * JavaScript function name supplied by ShareHelper. Image results and upload URL lists are
     * passed to it as one single-quoted string argument.
     */
    private String jsCallbackName;
    private LinearLayout netUnavailableLayout;
    /**
     * Read once in onCreate from a stored preference, defaulting to false. Both analytics
     * lifecycle overrides skip the base call while it is false.
     */
    private boolean hasStoragePermission;
    private UploadTask uploadTask;

    /**
     * Creates the WebViewHelper on first use, bound to this activity. onDestroy destroys it and
     * sets the field back to null.
     */
    public WebViewHelper getWebHelper() {
        if (webHelper == null) {
            webHelper = new WebViewHelper();
            webHelper.setView(this);
        }
        return webHelper;
    }

    /**
     * Analytics pause tracking reaches the base class only after the storage-permission preference
     * was stored as true.
     */
    @Override
    protected void OnMobClickAgentPause() {
        if (hasStoragePermission) {
            super.OnMobClickAgentPause();
        }
    }

    /**
     * Same gate as the pause callback, using the flag read in onCreate.
     */
    @Override
    protected void OnMobClickAgentResume() {
        if (hasStoragePermission) {
            super.OnMobClickAgentResume();
        }
    }

    /**
     * True only for fromType 8. That same type also hides the title bar in initFromIntent.
     */
    @Override
    protected boolean isEditGroupWeb() {
        return fromType == 8;
    }

    /**
     * Receives UI requests from ShareHelper, which initShareHelper installs. The visibility flags
     * in the first two methods treat 1 as shown and any other value as gone.
     */
    private ShareHelper.ShareCallback shareCallback = new ShareHelper.ShareCallback() {

        @Override
        public void onBackToApp() {
            // 无需处理
        }

        @Override
        public void onSetTabVisiable(int visible) {
            if (tabLayout != null) {
                tabLayout.setVisibility(visible == 1 ? View.VISIBLE : View.GONE);
            }
            // When the tab bar is shown, the footer tabs are rebuilt for the tab that MainActivity
            // reports as current.
            if (visible == 1) {
                initFooterTabView(MainActivity.getCurrentTab());
            }
        }

        @Override
        public void onSetTitleVisible(int visible) {
            if (titleLayout != null) {
                titleLayout.setVisibility(visible == 1 ? View.VISIBLE : View.GONE);
            }
        }

        // Unlike the two methods above, this takes a View visibility constant directly.
        @Override
        public void onLoadingViewVisibility(int visibility) {
            if (loadingBar != null) {
                loadingBar.setVisibility(visibility);
            }
        }

        @Override
        public void setJsCallbackShareObj(ShareInfoEntity obj) {
            jsShareInfo = obj;
        }

        // The stored name is what onActivityResult and finishUploads call back into.
        @Override
        public void setJsCallbackMethodName(String method) {
            jsCallbackName = method;

        }

    };

    /**
     * Only records whether the page was opened from a notification. It returns true in every case.
     */
    @Override
    protected boolean onPrepareGetIntent(Intent intent) {
        Bundle bt = intent.getBundleExtra("tb");
        if (bt != null) {// 唤醒该页面的intent
            // 判断是否是从通知栏唤醒该页面
            boolean isFromThoughNoti = bt.getBoolean("is_from_though_noti");
            setFromThoughNoti(isFromThoughNoti);
        }
        return true;
    }

    @Override
    protected void onPrepareLayout() {
        setContentView(R.layout.activity_webview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 该页面，取消滑动返回功能
        setNonSupportSwipeBack();
        super.onCreate(savedInstanceState);
        // Read after super.onCreate and before any resume, so the analytics overrides see the
        // stored choice.
        hasStoragePermission = PrefUtils.get("key_agree_storage_permission", false);
    }

    /**
     * 初始化View
     */
    @Override
    protected void onPrepareViews() {

        // Views are bound here before onPrepareProperties loads anything. initWebView runs last,
        // so the bridge and both clients are in place for the first load.
        webView = (WebView) findViewById(R.id.activity_webview_web);
        loadingBar = (ProgressBar) findViewById(R.id.activity_webview_loading);
        shareLayout = (LinearLayout) findViewById(R.id.activity_webview_share);
        titleLayout = (LinearLayout) findViewById(R.id.home_title);
        tabLayout = (RelativeLayout) findViewById(R.id.home_tab);
        uploadLayout = (LinearLayout) findViewById(R.id.uploadlayout);
        // An empty click listener makes the upload overlay clickable, so taps on it are consumed
        // instead of reaching the page underneath.
        uploadLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // A long press on an image, or on a link wrapping an image, offers to save it. Every
        // branch returns false, so WebView's own long-press handling still runs.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v instanceof WebView) {
                    WebView.HitTestResult hitTestResult = ((WebView) v).getHitTestResult();
                    if (hitTestResult == null)
                        return false;
                    int type = hitTestResult.getType();
                    // Other hit types, such as plain links, text or editable fields, are left
                    // alone.
                    if (type != WebView.HitTestResult.IMAGE_TYPE &&
                            type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        return false;
                    }
                    String imgUrl = hitTestResult.getExtra();
                    showImageSaveMenu(imgUrl);
                }
                return false;
            }
        });

        uploadProgressBar = (NumberProgressBar) uploadLayout.findViewById(R.id.uploadbar);
        uploadTip = (TextView) findViewById(R.id.uploadtip);
        Button uploadCancel = (Button) uploadLayout.findViewById(R.id.quxiaoupload);
        uploadCancel.setOnClickListener(this);

        shareLayout.setOnClickListener(this);

        netUnavailableLayout = (LinearLayout) findViewById(R.id.webview_layout_net_unavailable);
        netUnavailableLayout.setVisibility(View.GONE);

        // The bridge is registered under the name given here before any page loads, so the first
        // page can already call it.
        JsBridge jsBridge = new JsBridge(webView, this);
        webView.addJavascriptInterface(jsBridge, "duiba_app");
        initWebView();
    }

    /**
     * 初始化数据
     */
    @Override
    protected void onPrepareProperties() {

        // 先看看是不是来自 intent 的跳转外链
        if (handleDeepLink()) {
            return;
        }

        // 先看看是不是来自 intent 调过来的通知
        if (handleSchemeIntent()) {
            return;
        }

        // Reached only when neither a deep link nor a scheme extra claimed the intent. EventBus is
        // enabled only on this path, so pages opened by a deep link or a scheme notification do
        // not receive LiveStatusEvent.
        initFromIntent();
        eventBusEnable();
    }

    /**
     * 初始化 ShareHelper
     */
    private void initShareHelper() {
        // Builds the ShareHelper for the current WebView and keeps it in shareHelper, which every
        // load uses when exposing the bridge. huodongEntity, sourceType, the shareInfo itemId
        // (empty without shareInfo) and actionFrom are passed at this point, so they must already
        // be set.
        final ShareHelper sHelper = new ShareHelper(this, webView);
        sHelper.setCallback(shareCallback);
        shareHelper = sHelper;
        String itemId = shareInfo != null ? shareInfo.itemId : "";
        sHelper.setActivityInfo(huodongEntity, sourceType, itemId, actionFrom);
        WebViewHelper.setupWebView(webView, sHelper);
    }

    /**
     * 打开个人信息编辑页面
     */
    public void openProfileEdit() {
        // Sends currentTimeAsId, the id that onEvent compares with LiveStatusEvent.getId() before
        // reloading.
        Intent intent = new Intent(WebViewActivity.this, MyProfileEditActivity.class);
        intent.putExtra("currentTimeAsId", currentTimeAsId);
        startActivity(intent);
    }

    /**
     * POSTING mode runs on the poster's thread. Only a successful event carrying this page's
     * currentTimeAsId triggers reloadAfterLogin.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(BusinessEvents.LiveStatusEvent event) {

        if (event.isSuccess() && currentTimeAsId == event.getId()) {
            if (shareHelper != null) {
                shareHelper.reloadAfterLogin();
            }
        }
    }

    /**
     * 设置分享按钮是否可见
     * 
     * @param visible 分享按钮是否可见
     */
    private void setShareVisible(boolean visible) {
        if (shareLayout != null) {
            shareLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles a SchemeInfoEntity passed under scheme-intent. It returns false when the intent or
     * the extra is missing, letting initFromIntent run instead.
     */
    private boolean handleSchemeIntent() {

        Intent _intent = getIntent();
        if (_intent == null) {
            return false;
        }

        Serializable _unsures;
        _unsures = _intent.getSerializableExtra("scheme-intent");
        if (_unsures == null) {
            return false;
        }

        SchemeInfoEntity scheme = (SchemeInfoEntity) _unsures;
        // Notification pages always hide the share layout, whereas initFromIntent sets it from
        // tbchangetag.
        shareLayout.setVisibility(View.GONE);

        List<String> list = scheme.list;
        String title = "";
        String url = "";

        // Scans the key=value strings with contains, not a prefix match. If several entries match,
        // the last one wins for the title and for the URL.
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).contains("typeName")) {
                title = list.get(i);
            }

            if (list.get(i).contains("contentUrl")) {
                url = list.get(i);
            }
        }

        // Keeps the text after the first '=', so typeName=Tips gives Tips. With no matching entry
        // the string stays empty, because indexOf gives -1 and substring(0) keeps everything.
        title = title.substring(title.indexOf("=") + 1);
        try {
            title = URLDecoder.decode(title, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The URL is cut the same way but is not URL-decoded. An empty result is later ignored by
        // loadUrl.
        url = url.substring(url.indexOf("=") + 1);
        // Set before initShareHelper because it is passed to the helper there.
        actionFrom = ActionFrom.Notice;
        initTitleBar(title);
        initShareHelper();

        prepareUrl(url);
        return true;
    }

    /**
     * Reads a DeepLink from towebextra in the tb bundle. It returns false when the extra is
     * absent, has another type, or the link is not available on this device.
     */
    private boolean handleDeepLink() {
        Bundle _intent = getIntent().getBundleExtra("tb");
        if (_intent == null) {
            return false;
        }
        Serializable _s = _intent.getSerializable("towebextra");
        if (!(_s instanceof DeepLink)) {
            return false;
        }
        final DeepLink deepLink = (DeepLink) _s;
        // The per-package preference records earlier consent. When set, the link opens directly
        // and the page finishes; if go throws, false is returned and the scheme and intent paths
        // run next.
        if (deepLink.isAvailable(this)) {

            if (PrefUtils.get(deepLink.pkg, false)) {
                try {
                    deepLink.go(this);
                    finish();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                // A dialog left from an earlier call is dismissed before a new one replaces it.
                if (deepLinkDialog != null && deepLinkDialog.isShowing()) {
                    deepLinkDialog.dismiss();
                }

                String msg = String.format(getString(R.string.deeplink_tip), deepLink.getAppName(this));
                // Position 0 opens the link, finishes, and stores consent only after go succeeded.
                // Cancel or a failed open falls back to initFromIntent, which loads the page's own
                // URL.
                deepLinkDialog = new AlertView(null, msg, null, new String[] { getString(R.string.common_open),
                        getString(R.string.common_cancel) }, null, this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            try {
                                deepLink.go(WebViewActivity.this);
                                finish();
                                PrefUtils.put(deepLink.pkg, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                initFromIntent();
                            }
                        } else {
                            initFromIntent();
                        }
                    }
                });

                // HACK: 通过反射调整对话框消息文字的样式
                try {
                    // Reads AlertView's private contentContainer field by reflection to restyle
                    // the message text. Any failure is caught and the dialog is shown with its
                    // default style.
                    Field f = AlertView.class.getDeclaredField("contentContainer");
                    f.setAccessible(true);
                    ViewGroup viewGroup = (ViewGroup) f.get(deepLinkDialog);
                    TextView tv = (TextView) viewGroup.findViewById(R.id.tvAlertMsg);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textSize_alert_button));
                    int vm = getResources().getDimensionPixelOffset(R.dimen.common_margin);
                    int hm = getResources().getDimensionPixelOffset(R.dimen.common_inner_margin);
                    ((LinearLayout.LayoutParams) tv.getLayoutParams()).setMargins(hm, vm, hm, vm);
                    tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                deepLinkDialog.show();
                // Returning true stops onPrepareProperties, so nothing loads until the user picks
                // an option.
                return true;
            }
        }
        return false;
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        Bundle bt = intent.getBundleExtra("tb");

        // Without the tb bundle nothing is loaded, and initTitleBar and initShareHelper are not
        // called.
        if (bt == null) {
            return;
        }

        boolean needHiddenTitleBar = false;

        url = bt.getString("tsweburl");
        fromType = bt.getInt("tbwebfromtype");
        title = bt.getString("tswebtitle");
        isChangeTag = bt.getBoolean("tbchangetag");

        // towebextra is read by type: ShareInfoEntity for fromType 2 and 11, HuodongEntity for 5.
        // Other types ignore it.
        Serializable _unknow = bt.getSerializable("towebextra");

        // Maps fromType to actionFrom (passed to ShareHelper), sourceType and type-specific setup.
        // Unlisted values leave actionFrom unset and sourceType at 0.
        switch (fromType) {
            case 2: {
                sourceType = 1;
                actionFrom = ActionFrom.Stream;
                if (_unknow != null && _unknow instanceof ShareInfoEntity) {
                    shareInfo = (ShareInfoEntity) _unknow;
                }
                break;
            }
            case 4: {
                sourceType = 4;
                actionFrom = ActionFrom.Dressing;
                break;
            }
            case 5: {

                sourceType = 3;
                actionFrom = ActionFrom.Dressing;
                if (_unknow != null && _unknow instanceof HuodongEntity) {
                    huodongEntity = (HuodongEntity) _unknow;
                }

                break;
            }
            case 6: {
                actionFrom = ActionFrom.Stream;
                break;
            }
            case 7: {
                // Type 7 adds UrlSigner common parameters to a non-empty URL. An empty or null URL
                // passes through unchanged.
                url = !TextUtils.isEmpty(url) ? UrlSigner.appendCommonParams(url) : url;
                actionFrom = ActionFrom.Dressing;
                break;
            }
            case 8: {
                needHiddenTitleBar = true;
                break;
            }
            case 9:
            case 18: {
                actionFrom = ActionFrom.Detail;
                // Types 9 and 18 adjust the WebView scale for the URL before it loads.
                WebViewHelper.applyXhcScale(webView, url);
                break;
            }
            case 10: {
                actionFrom = ActionFrom.My;

                // Re-reads the same tb bundle for a plugin code. If present, loadPluginDetail
                // fetches the plugin, and onPluginLoaded later retitles the page and loads the
                // plugin URL. A tsweburl, if any, is still loaded below.
                Bundle pluginBundle = intent.getBundleExtra("tb");
                if (pluginBundle != null) {
                    String pluginCode = pluginBundle.getString("tsplugincode");
                    String schemeData = pluginBundle.getString("scheme_data");
                    if (!TextUtils.isEmpty(pluginCode)) {
                        getWebHelper().loadPluginDetail(pluginCode, schemeData, request_from);
                    }
                }
                break;
            }
            case 11: {
                sourceType = 4;
                actionFrom = ActionFrom.My;
                if (_unknow != null && _unknow instanceof ShareInfoEntity) {
                    shareInfo = (ShareInfoEntity) _unknow;
                }
                break;
            }
            case 12: {
                actionFrom = ActionFrom.Detail;
                break;
            }
            case 13: {
                actionFrom = ActionFrom.List;
                break;
            }
            case 14: {
                actionFrom = ActionFrom.My;
                needHiddenTitleBar = true;
                break;
            }
            case 15: {
                actionFrom = ActionFrom.Splash;
                break;
            }
            case 16:
            case 19: {
                actionFrom = ActionFrom.My;
                break;
            }
            case 17: {
                actionFrom = ActionFrom.Dressing;
                break;
            }
            default:
                break;
        }

        // Types 8 and 14 hide the title bar. Every other type calls initTitleBar, which also sets
        // up the back arrow and right-side buttons.
        if (needHiddenTitleBar) {
            if (titleLayout != null) {
                titleLayout.setVisibility(View.GONE);
            }
        } else {
            initTitleBar(title);
        }

        // The share layout is shown only when tbchangetag was true.
        setShareVisible(isChangeTag);

        initShareHelper();
        prepareUrl(url);

    }

    /**
     * Kept so onKeyDown can dismiss the action sheet on back.
     */
    private AlertView actionSheetDialog;

    /**
     * Position 1 is the cancel item. Any other position asks for external-storage write permission
     * and saves only after it is granted.
     */
    private void showImageSaveMenu(final String imgUrl) {
        actionSheetDialog = new AlertView(null, null, null, null, new String[] { getString(R.string.save_image),
                getString(R.string.actionsheet_cancel) }, this, AlertView.Style.ActionSheet,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        switch (position) {
                            case 1:
                                break;
                            default:
                                PermissionUtils.requestPermission(WebViewActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        new PermissionUtils.PermissionCallback() {
                                            @Override
                                            public void onGranted() {
                                                saveImage(imgUrl);
                                            }
                                        });
                                break;
                        }
                    }
                }).setCancelable(true);
        actionSheetDialog.show();
    }

    /**
     * The target file path is derived from the image URL under the download directory named here.
     */
    private void saveImage(String imgUrl) {
        final File dstFile = new File(ImageUtils.generateFilePath(imgUrl, "hers/download", false, 0));
        // An existing non-empty file means the image was already saved. The user is shown its path
        // and nothing is downloaded.
        if (dstFile.exists() && dstFile.length() > 0) {
            ToastUtils.showToast(this, getString(R.string.mm_save_repetition, dstFile));
            return;
        }

        // The downloaded file is then inserted into the gallery, and a toast shows either the
        // saved path or a failure message.
        ImageDownloader.getInstance().downloadToFile(this, imgUrl, dstFile, new DownloadCallback<File>() {
            @Override
            public void onProgress(long currentLength, long totalLength) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(File result) {
                String path = result.getAbsolutePath();
                boolean success = ImageUtils.saveImageToGallery(WebViewActivity.this, path);
                ToastUtils.showToast(WebViewActivity.this, success ? getString(R.string.mm_save_repetition, path) :
                        getString(R.string.save_image_fail));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                ToastUtils.showToast(WebViewActivity.this, getString(R.string.save_image_fail));
            }
        });
    }

    /**
     * Returns true only when the menu needs login and nobody is logged in. The login screen then
     * opens, and this page finishes whether login succeeds or fails.
     */
    private boolean checkLoginRequired(MenuBaseEntity menu) {
        if (menu == null) {
            return false;
        }

        if (menu.needLogin) {
            if (!UserSession.isLoggedIn()) {
                MineNavigator.getInstance().openLogin(this, new LoginCallback() {
                    @Override
                    public void onLoginSuccess() {
                        finish();
                    }

                    @Override
                    public void onLoginFail() {
                        finish();
                    }
                });
                return true;
            }

            // A logged-in user with an incomplete profile is sent to the editor with request 3007
            // while loading continues. onActivityResult closes the page if the editor does not
            // return RESULT_OK.
            if (!UserSession.isProfileComplete()) {
                startActivityForResult(new Intent(this, MyProfileEditActivity.class), 3007);
            }
        }

        return false;
    }

    /**
     * 添加到我的工具
     *
     * @param ignored 无效参数
     */
    public void onClickAddFeaturesButton(View ignored) {
        // Needs a loaded plugin entity. A missing login or incomplete profile opens the matching
        // screen with request 3001, and the add request is not sent.
        if (pluginEntity == null) {
            return;
        }
        if (!UserSession.isLoggedIn()) {
            ActivityUtils.startActivityForResult(this, MyLoginActivity.class, 3001, null);
            return;
        }

        if (!UserSession.isProfileComplete()) {
            ActivityUtils.startActivityForResult(this, MyProfileEditActivity.class, 3001, null);
            return;
        }
        // The loading dialog stays up until onRespSuccess receives request code 12.
        mLoadingDialog = ActivityUtils.showLoadingDialog(this);
        getWebHelper().addPluginToMine(pluginEntity, "tools_page");
    }

    /**
     * Ignored once the activity is finishing. Code 12 is the successful add-to-mine response; all
     * other codes go to the base class.
     */
    @Override
    public void onRespSuccess(int requestCode, String response) {
        if (isFinishing()) {
            return;
        }

        // Marks the plugin as added, disables the button with the added label, and sets result
        // status 2 so the caller learns of it.
        if (requestCode == 12) {
            if (pluginEntity != null) {
                pluginEntity.addedToMine = true;
            }
            featureAdded = true;

            Button btn = (Button) findViewById(R.id.webview_feature_attention_btn);
            btn.setText(getString(R.string.setting_plugin_added));
            btn.setBackgroundResource(R.drawable.ltj_sz_qxgz);
            btn.setEnabled(false);
            btn.setClickable(false);
            btn.setFocusable(false);

            dismissLoadingDialog();
            // The banner stays visible for 2000 ms showing the added state before it is hidden.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.webview_feature_attention_layout).setVisibility(View.GONE);
                }
            }, 2000);
            setResultStatus(2);
        } else {
            super.onRespSuccess(requestCode, response);
        }
    }

    /**
     * Always returns RESULT_OK, with the plugin under result_fea_obj when known and the status
     * under result_fea_status. Status 2 means added, the same value the request-106 branch checks.
     */
    private void setResultStatus(int resultType) {
        Intent data = new Intent();
        if (pluginEntity != null) {
            data.putExtra("result_fea_obj", pluginEntity);
        }
        data.putExtra("result_fea_status", resultType);
        setResult(RESULT_OK, data);
    }

    /**
     * 设置TitleBar标题
     * 
     * @param title
     */
    protected void initTitleBar(String title) {

        // An empty title leaves the current title text as it is. Plugin pages call this twice:
        // once from initFromIntent and again with the plugin title.
        if (!TextUtils.isEmpty(title)) {
            showTitle(title);
        }

        // The back arrow goes through handleBack, which shares its history logic with the back
        // key.
        showLeftBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        // Plugin pages (type 10) get a settings text button. It routes to login, then to profile
        // editing, then to plugin settings with request 106, whose result onActivityResult
        // handles.
        if (fromType == 10) {
            showRightText(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (UserSession.isLoggedIn()) {
                        if (!UserSession.isProfileComplete()) {
                            ActivityUtils.startActivity(WebViewActivity.this, MyProfileEditActivity.class);
                        } else {
                            Bundle data = new Bundle();
                            data.putSerializable("bean", pluginEntity);
                            ActivityUtils.startActivityForResult(WebViewActivity.this, PluginSettingActivity.class,
                                    106, data);
                        }
                    } else {
                        Intent i = new Intent(WebViewActivity.this, MyLoginActivity.class);
                        startActivity(i);
                    }

                }
            }, "设置");
        } else {
            initRightButtons();
        }
    }

    /**
     * Used when the type-10 settings button is not shown. It always shows the more button, whose
     * menu is handled by moreMenuListener.
     */
    private void initRightButtons() {
        findViewById(R.id.appbar_web_item_right_layout).setVisibility(View.VISIBLE);
        ImageButton moreBtn = (ImageButton) findViewById(R.id.appbar_web_item_more_imgbtn);
        moreBtn.setVisibility(View.VISIBLE);
        moreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtils.showWebMoreMenu(WebViewActivity.this, moreMenuListener);
            }
        });

        // The share button appears only when WebShareInfo built from the url field allows sharing.
        // Any exception while building it leaves the button hidden.
        try {
            final WebShareInfo webShareInfo = WebShareInfo.build(url);
            if (webShareInfo != null && webShareInfo.isShare()) {
                ImageButton shareBtn = (ImageButton) findViewById(R.id.appbar_web_item_share_imgbtn);
                shareBtn.setVisibility(View.VISIBLE);
                shareBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The share data is cloned from the page's current title and URL at tap
                        // time, not the initial ones, plus a fixed logo URL.
                        final String title = webView.getTitle();
                        final String url = webView.getUrl();
                        String logoUrl = "http://images.app.example/images/sns/comm_icon/app_logo.png";
                        WebShareInfo.PlatformShareInfo cloneInfo = webShareInfo.getCloneShareInfo(title, logoUrl, url);
                        if (cloneInfo == null) {
                            return;
                        }

                        // Stored so that onResume can load the share's result URL when the user
                        // comes back.
                        platformShareInfo = webShareInfo.convertToShareInfoEntity(cloneInfo);
                        DialogUtils.showShareMenu(WebViewActivity.this,
                                new ShareHelper.ShareAction(WebViewActivity.this, platformShareInfo));
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the stored flag equals 1, result URLs are loaded whatever the share outcome: the
        // huodong gotoUrl when both jsShareInfo and huodongEntity exist, then jsShareInfo.result.
        if (PrefUtils.get("unlock_nomatter_sharesucc", 0) == 1) {
            // 无论分享是否成功都调用解锁回调URL

            if (jsShareInfo != null) {
                if (huodongEntity != null) {
                    loadUrl(huodongEntity.huodongResultEntity.gotoUrl, false);
                }
            }
            if (jsShareInfo != null && jsShareInfo.result != null) {
                loadUrl(jsShareInfo.result, false);
            }
        } else {
            // Otherwise the static shareResult decides. Any value but 1 loads the huodong gotoUrl;
            // a value of 1 loads jsShareInfo.result and resets shareResult to 0. jsShareInfo is
            // not cleared here.
            if (cn.jalrevik.guang.service.ShareHelper.shareResult != 1) {
                if (jsShareInfo != null) {
                    if (huodongEntity != null) {
                        loadUrl(huodongEntity.huodongResultEntity.gotoUrl, false);
                    }
                }
            }
            if (cn.jalrevik.guang.service.ShareHelper.shareResult == 1) {
                if (jsShareInfo != null && jsShareInfo.result != null) {
                    loadUrl(jsShareInfo.result, false);
                    cn.jalrevik.guang.service.ShareHelper.shareResult = 0;
                }
            }
        }

        // A title-bar share result is one-shot: its URL is loaded once, then the object is
        // dropped.
        if (platformShareInfo != null) {
            if (!TextUtils.isEmpty(platformShareInfo.result)) {
                loadUrl(platformShareInfo.result, false);
            }

            platformShareInfo = null;
        }
    }

    /**
     * Stops the WebView and loads an empty document into it, cancels any upload task and image
     * downloads for this context, destroys the helper, and resets the auth dialog manager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deepLinkDialog != null && deepLinkDialog.isShowing()) {
            deepLinkDialog.dismiss();
        }
        webView.stopLoading();
        webView.loadData("", "text/html", "utf-8");

        if (uploadTask != null) {
            uploadTask.cancel();
            uploadTask = null;
        }

        if (webHelper != null) {
            webHelper.destroy();
            webHelper = null;
        }
        ImageDownloader.cancelAll(this);
        AuthDialogManager.getInstance().reset();
    }

    /**
     * Set by openFileChooser and answered in onActivityResult under request 2888.
     */
    private ValueCallback<Uri> filePathCallback;

    /**
     * 初始化WebView 和 WebView Client
     */
    private void initWebView() {
        // Chrome client for the WebView. The one- and three-argument openFileChooser forms
        // delegate to the two-argument form, which ignores the accept type and always offers
        // images.
        webView.setWebChromeClient(new FileChooserChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

                filePathCallback = uploadMsg;

                try {
                    // The camera writes to a timestamped jpg under DCIM/browser-photos, for
                    // example <millis>.jpg. cameraUri keeps that path because onActivityResult
                    // falls back to it when the result carries no Intent.
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                    File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator
                            + "browser-photos");
                    cameraDataDir.mkdirs();
                    String fileName = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis()
                            + ".jpg";
                    cameraUri = Uri.fromFile(new File(fileName));
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);

                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");

                    // The chooser offers the gallery picker, with camera capture added as an extra
                    // initial option. Errors are swallowed, which leaves the callback unanswered.
                    Intent chooserIntent = Intent.createChooser(i, "拍照或选择照片");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });

                    startActivityForResult(chooserIntent, 2888);
                } catch (Exception e) {
                }
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, acceptType);
            }

            // Console messages are routed to the three-argument overload, which ignores them.
            // Returning true tells WebView the message was handled.
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                onConsoleMessage(cm.message(), cm.lineNumber(), cm.sourceId());
                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }

        });
        webView.setWebViewClient(new MyWebViewClient());
    }

    /**
     * WebViewClient
     */
    private class MyWebViewClient extends WebViewClient {
        /**
         * Page-load client for this activity. On a load error it hides the progress bar and toasts
         * the error description.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // 请求失败

            loadingBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "页面加载失败！" + description, Toast.LENGTH_SHORT).show();
        }

        /**
         * The bridge is re-exposed for each started URL. When shouldFinishOnBlank is armed, a
         * posted task runs after this callback and finishes the activity if the history has no
         * current entry.
         */
        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // 加载开始
            super.onPageStarted(view, url, favicon);
            Logger.logDebug(TAG, "onPageStarted ==>" + url);
            WebViewHelper.exposeBridgeTo(view, shareHelper, url);
            if (shouldFinishOnBlank) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        view.stopLoading();
                        WebBackForwardList forwardList = view.copyBackForwardList();
                        if (forwardList.getCurrentIndex() < 0) {
                            finish();
                        }
                    }
                });
            }
            shouldFinishOnBlank = false;
        }

        /**
         * Above KitKat a hardware layer is set after each load. Huodong pages get changeImgSrc: an
         * empty string on KitKat or newer, and below that the content URI of Filedata, or empty
         * when none is found.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // 加载完成
            super.onPageFinished(view, url);
            // 加载完成的时候隐藏进度条
            loadingBar.setVisibility(View.GONE);

            // 硬件加速
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            if (huodongEntity != null) {

                String javastr = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    javastr = "javascript:changeImgSrc(\"" + "" + "\");";
                } else {

                    Uri uri = ImageUtils.getImageContentUri(WebViewActivity.this, new File(huodongEntity.Filedata));
                    if (uri != null) {
                        javastr = "javascript:changeImgSrc(\"" + uri + "\");";
                    } else {
                        javastr = "javascript:changeImgSrc(\"" + "" + "\");";
                    }
                }
                view.loadUrl(javastr);
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         * WebView 打开新链接的时候回调的函数
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true result from handleUrlOverride means WebView does not navigate to the URL
            // itself.
            Logger.logDebug(TAG, "shouldOverrideUrlLoading ==>" + url);

            return handleUrlOverride(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Every request passes through isNewUrl. For a new one, cookies are synced for the id
            // just stored, and the default response is still returned.
            Logger.logVerbose(TAG, "shouldInterceptRequest ==>" + url);

            if (isNewUrl(url)) {
                AppUtils.syncCookies(WebViewActivity.this, lastUrl);
            }
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Returns false when blocked or when no id can be extracted. Without redirect mode every
     * non-empty id counts as new; with it, say lastUrl is A, id A gives false while id B stores B,
     * arms shouldFinishOnBlank and returns true.
     */
    private boolean isNewUrl(String url) {
        if (isBlocked) {
            return false;
        }

        // The parameter is replaced by the extracted id, which is what gets compared and stored.
        url = StringFormatUtils.extractItemId(url);
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (!isRedirect || !url.equals(lastUrl)) {
            lastUrl = url;
            shouldFinishOnBlank = true;
            return true;
        }

        return false;
    }


    /**
     * Sets loginPending so that returnToMine can reopen a type-11 page. The requested URL loads
     * with the progress bar.
     */
    @Override
    public void onLoadUrlRequested(String url) {
        loginPending = true;
        loadUrl(url, true);
    }

    @Override
    public void onNetError() {
        showToast(getString(R.string.toast_net_error));
    }

    /**
     * Ignored while finishing or when null. If login is required it stops, since
     * checkLoginRequired finishes the page. Otherwise it loads the plugin URL and shows the add
     * banner when the plugin is not yet added.
     */
    @Override
    public void onPluginLoaded(MenuPluginPluginEntity pluginEntity) {
        if (isFinishing() || pluginEntity == null) {
            return;
        }

        this.pluginEntity = pluginEntity;
        initTitleBar(this.pluginEntity.title);

        if (checkLoginRequired(this.pluginEntity)) {
            return;
        }

        prepareUrl(this.pluginEntity.url);
        if (!this.pluginEntity.addedToMine) {
            View v = findViewById(R.id.webview_feature_attention_layout);
            v.setVisibility(View.VISIBLE);
            Button btn = (Button) findViewById(R.id.webview_feature_attention_btn);
            btn.setText(getString(R.string.setting_plugin_add));
        }
    }

    @Override
    public void onPluginNetError() {
        showToast(getString(R.string.toast_net_error));
    }

    /**
     * Sets isRedirect and isBlocked from the URL. Only the entry loads (scheme, intent and plugin)
     * come through here; in-page navigation and result URLs go straight to loadUrl.
     */
    public void prepareUrl(String url) {
        isRedirect = UrlSigner.isAlibabaHost(url);
        isBlocked = StringFormatUtils.isSecondHandUrl(url);
        openUrl(url);
    }

    /**
     * Also used by the offline overlay's retry tap, so a retry always shows the progress bar.
     */
    public void openUrl(String url) {
        loadUrl(url, true);
    }

    /**
     * Null or empty URLs are ignored. The two app schemes checked here go to the system and finish
     * this page even when nothing handles them. Hosts accepted by UrlSigner.isJcnHost get common
     * parameters before flags are read and the bridge is exposed.
     */
    public void loadUrl(String url, boolean show) {
        if (url == null || url.length() == 0) {
            return;
        }

        if (url.startsWith("jcnhers://") || url.startsWith("jcnguang://")) {
            // 打开 Scheme 外链
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
            return;
        }

        if (!checkNetwork(url)) {
            return;
        }

        if (show) {
            showLoadingBar();
        }

        if (UrlSigner.isJcnHost(url)) {
            url = StringFormatUtils.appendCommonParams(url);
        }

        applyUrlFlags(url);
        WebViewHelper.exposeBridgeTo(webView, shareHelper, url);
        webView.loadUrl(url);
        Logger.logDebug("loadWeb ", url);
    }

    /**
     * Steps run in order: an empty URL is swallowed, the helper's own rules go first, and when
     * offline the overlay shows and the URL is swallowed. Matching hosts are reloaded through
     * loadUrl without the progress bar to add parameters; any other URL returns false so WebView
     * navigates itself.
     */
    public boolean handleUrlOverride(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }

        if (getWebHelper().shouldOverrideUrl(this, view, url)) {
            return true;
        }

        if (!checkNetwork(url)) {
            return true;
        }

        applyUrlFlags(url);
        WebViewHelper.exposeBridgeTo(view, shareHelper, url);

        // 需要追加公共参数的网址由本页重新加载
        if (UrlSigner.isJcnHost(url)) {
            loadUrl(url, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both checks are plain substring matches accepting two spellings. Both are one-way:
     * swipe-back stays off and hasNoBackFlag stays set. For example, ?noback=1 sets the flag,
     * while noBack=0 changes nothing.
     */
    private void applyUrlFlags(String url) {
        if (url.contains("nogesture=1") || url.contains("noGesture=1")) {
            setSwipeBackEnable(false);
        }
        if (url.contains("noBack=1") || url.contains("noback=1")) {
            hasNoBackFlag = true;
        }
    }

    /**
     * When offline, the title bar is forced visible even on pages that hid it. The overlay is
     * shown, and tapping it retries openUrl with the same URL. When online, the overlay is hidden.
     */
    private boolean checkNetwork(final String url) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (titleLayout.getVisibility() == View.GONE) {
                titleLayout.setVisibility(View.VISIBLE);
            }
            netUnavailableLayout.setVisibility(View.VISIBLE);
            netUnavailableLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUrl(url);
                }
            });
            return false;
        }

        netUnavailableLayout.setVisibility(View.GONE);
        return true;
    }

    /**
     * 显示顶部进度条
     */
    private void showLoadingBar() {
        // Below KitKat the progress bar is never shown.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            return;
        }

        loadingBar.setVisibility(View.VISIBLE);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Views whose tag holds a Dialog close that dialog before acting.
        Object tag = v.getTag();
        if (tag != null && tag instanceof Dialog) {
            Dialog dialog = (Dialog) tag;
            dialog.cancel();
        }

        int viewId = v.getId();
        switch (viewId) {
            case R.id.activity_webview_share: {
                // shareInfo becomes jsShareInfo so that onResume's result handling applies to this
                // share. Without shareInfo nothing opens.
                jsShareInfo = shareInfo;
                if (jsShareInfo != null) {
                    DialogUtils.showShareMenu(this,
                            new ShareHelper.ShareAction(this, jsShareInfo));
                }
            }
                break;
            case R.id.quxiaoupload: {
                // Hides the upload overlay and cancels any held task.
                uploadLayout.setVisibility(View.GONE);
                if (uploadTask != null) {
                    uploadTask.cancel();
                    uploadTask = null;
                }

            }
                break;
            default:
                break;
        }
    }

    /**
     * Set only by onLoadUrlRequested. It is never cleared.
     */
    private boolean loginPending;

    /**
     * For type 11 after a page load request, opens a fresh copy of this page for result 3005 with
     * the original title, URL and share extras, then finishes this one.
     */
    private boolean returnToMine() {
        if (loginPending && fromType == 11) {
            MineNavigator.getInstance().openWebViewForResultWithExtra(this, 3005,
                    11, title, url, isChangeTag, shareInfo);
            finish();
            return true;
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling runs in order: close the action sheet, close the deep-link dialog on the
        // first back press, try returnToMine, step back through web history, and finally record
        // the added-plugin result before default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && actionSheetDialog != null && actionSheetDialog.isShowing()) {
            actionSheetDialog.dismiss();
            return true;
        }

        // 监听到回退键，关闭弹窗
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (deepLinkDialog != null && deepLinkDialog.isShowing()) {
                deepLinkDialog.dismiss();
                return true;
            }
        }

        if (returnToMine()) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBackInWebView()) {
            // After a history step the close button appears so the whole page can be left in one
            // tap. Clearing lastUrl makes the next request count as new in isNewUrl, even in
            // redirect mode.
            setCloseButtonVisible(true);
            boolean finished = getWebHelper().goBackSkippingRedirects(webView, isRedirect, lastUrl);
            if (webView.canGoBack()) {
                webView.goBack();
            }
            lastUrl = "";
            if (finished) {
                exitPage();
            }
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK) && featureAdded) {
            setResultStatus(2);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only fromType 18 reports the return click event.
     */
    private void reportPostLinkClick() {
        if (fromType == 18) {
            EventReporter.reportEventType(this, "post_link_click", "return");
        }
    }

    @Override
    protected boolean isShowInnerNotification() {
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Each branch below matches a request code that this activity or the page started.
        // Non-matching codes are ignored after the base call.
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == 2888) {

            if (null == filePathCallback) {
                return;
            }

            Uri result = null;
            if (resultCode == RESULT_OK) {
                try {
                    if (resultData == null) {
                        result = cameraUri;
                    } else {
                        result = resultData.getData();
                        String imagePath = ImageUtils.getRealPathFromUri(this, result);
                        if (!imagePath.startsWith("file://")) {
                            imagePath = "file://" + imagePath;
                        }
                        result = Uri.parse(imagePath);
                    }
                } catch (Exception e) {
                }
            }
            filePathCallback.onReceiveValue(result);

        } else if (requestCode == 100 && resultCode == 200) {
            // Batch upload: for example, 3 paths set uploadTotal to 3 and start at index 0. The
            // upload callbacks chain the remaining images.
            imagePaths = resultData.getStringArrayListExtra("loadimagepath");
            if (imagePaths != null && imagePaths.size() > 0) {
                uploadIndex = 0;
                uploadTotal = 0;
                uploadedUrls.clear();
                uploadTotal = imagePaths.size();
                uploadIndex = 0;
                uploadImage(imagePaths.get(uploadIndex));

            }
        } else if (requestCode == 101 && resultCode == 200) {
            // Single upload: imagePaths is an empty list and uploadTotal is 0. After one success
            // uploadIndex becomes 1, which is not below 0, so finishUploads sends that one URL.
            String path = resultData.getStringExtra("loadimagepath");
            if (!TextUtils.isEmpty(path)) {
                try {
                    uploadedUrls.clear();
                    imagePaths = new ArrayList<String>();
                    uploadIndex = 0;
                    uploadTotal = 0;
                    uploadImage(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 102
                || requestCode == 202) {
            if (resultCode == 200) {

                // Cleared before the following onResume, which would otherwise load share results
                // for it.
                jsShareInfo = null;
                Logger.logInfo(TAG, "UPLOAD_IMG_STREAM_ABULM");
                imagePaths = resultData.getStringArrayListExtra("loadimagepath");
                String imgPath = "";
                if (imagePaths != null && imagePaths.size() > 0) {
                    // Only the first picked image is used. Request 202 uses the legacy compressor,
                    // and the bytes are base64-encoded without line breaks. An empty or failed
                    // compression shows a toast instead.
                    imgPath = imagePaths.get(0);
                }
                byte[] compressImage;
                if (requestCode == 202) {
                    compressImage = ImageUtils.compressImageToBytesLegacy(imgPath);
                } else {
                    compressImage = ImageUtils.compressImageToBytes(imgPath);
                }
                if (compressImage != null && compressImage.length > 0) {
                    String base64Data = Base64.encodeToString(compressImage, Base64.NO_WRAP);
                    webView.loadUrl("javascript:" + jsCallbackName + "('" + base64Data + "')");
                } else {
                    ToastUtils.showToast(this, R.string.webview_selected_photo_error);
                }
            }
        } else if (requestCode == 104
                || requestCode == 204) {
            if (resultCode == 200) {

                // Same encoding as the branch above, for a single path. Only a null byte array is
                // skipped.
                jsShareInfo = null;
                String imagePath = resultData.getStringExtra("loadimagepath");
                byte[] compressImage;
                if (requestCode == 204) {
                    compressImage = ImageUtils.compressImageToBytesLegacy(imagePath);
                } else {
                    compressImage = ImageUtils.compressImageToBytes(imagePath);
                }
                if (compressImage != null) {
                    String base64Data = Base64.encodeToString(compressImage, Base64.NO_WRAP);
                    webView.loadUrl("javascript:" + jsCallbackName + "('" + base64Data + "')");
                }
            }
        } else if (requestCode == 106) {

            if (resultCode == RESULT_OK) {
                // Status 2 keeps the page open, hides the banner and reports 2. Any other status,
                // including the default 0 when the extra is missing, is passed on and closes the
                // page.
                int status = resultData.getIntExtra("result_fea_status", 0);

                if (pluginEntity != null) {
                    pluginEntity.addedToMine = (status == 2);
                }
                if (status == 2) {
                    featureAdded = true;
                    View v = findViewById(R.id.webview_feature_attention_layout);
                    v.setVisibility(View.GONE);
                    setResultStatus(2);
                } else {
                    setResultStatus(status);
                    finish();
                }
            }
        } else if (requestCode == 107) {
            if (resultCode == RESULT_OK) {
                if (webView != null) {
                    // Re-runs automatic login for the page currently shown.
                    getWebHelper().autoLogin(webView.getUrl());
                }
            }
        } else if (requestCode == 3007) {
            // The profile editor opened by checkLoginRequired must return RESULT_OK, or the page
            // closes.
            if (resultCode != RESULT_OK) {
                finish();
            }
        }
    }

    /**
     * Uploads one image as type 4 and shows the overlay. Success and failure both advance
     * uploadIndex and start the next path, so images go up one at a time in list order.
     */
    private void uploadImage(String imgPath) {
        uploadLayout.setVisibility(View.VISIBLE);
        UploadManager.getInstance().createFileRequest(4, imgPath, new UploadCallback<String>() {
            @Override
            public void onStart(int type, String path) {

            }

            @Override
            public void onProgress(int type, String path, float progress) {
                // Progress arrives as a fraction, so 0.42 shows as 42. The tip shows a one-based
                // position, such as 2/3 for index 1.
                uploadProgressBar.setProgress((int) (progress * 100));
                uploadTip.setText("正在上传(" + (uploadIndex + 1) + "/" + uploadTotal + ")");
            }

            @Override
            public void onSucceed(int type, String httpUrl) {
                // Only successful uploads add a URL. Failed images are skipped, so the list may be
                // shorter than uploadTotal.
                uploadedUrls.add(httpUrl);
                uploadIndex += 1;
                if (uploadIndex < uploadTotal) {
                    uploadImage(imagePaths.get(uploadIndex));
                } else {
                    finishUploads();
                }
            }

            @Override
            public void onFailed(int type, String path, String error) {

                DialogUtils.showToast("第" + uploadIndex + "张上传失败");
                uploadIndex += 1;
                if (uploadIndex < uploadTotal) {
                    uploadImage(imagePaths.get(uploadIndex));
                } else {
                    finishUploads();
                }
            }
        });
    }

    /**
     * Runs once the last image has finished, whether it was uploaded or failed: the page's callback
     * gets the URLs that were uploaded, if any, and the batch is reset.
     */
    private void finishUploads() {
        uploadLayout.setVisibility(View.GONE);
        if (uploadedUrls.size() > 0) {
            // Builds array text by quoting each URL and appending a comma, then dropping the final
            // comma: URLs a and b give ["a","b"]. The list is non-empty here, so the deletion
            // never removes the bracket.
            StringBuilder ss = new StringBuilder();
            ss.append("[");
            Iterator<String> it = uploadedUrls.iterator();
            while (it.hasNext()) {
                String url = it.next();
                ss.append("\"" + url + "\"");
                ss.append(",");
            }
            ss.deleteCharAt(ss.length() - 1);
            ss.append("]");

            String urls = ss.toString();
            webView.loadUrl("javascript:" + jsCallbackName + "('" + urls + "')");
        }
        uploadedUrls.clear();
        imagePaths.clear();
        uploadIndex = 0;
        uploadTotal = 0;
    }

    /**
     * Set when a plugin is added, by a code-12 response or a 106 result with status 2. It makes
     * the back key and exitPage report status 2.
     */
    private boolean featureAdded = false;

    /**
     * The clicked view's tag must hold the menu Dialog, which is dismissed first. The copy and
     * open actions do nothing when the WebView has no URL.
     */
    private View.OnClickListener moreMenuListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Dialog dialog = (Dialog) v.getTag();
            dialog.dismiss();

            final String url = webView.getUrl();

            switch (v.getId()) {
                case R.id.more_copylink: {
                    if (!TextUtils.isEmpty(url)) {
                        ClipboardManager c = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        c.setPrimaryClip(ClipData.newPlainText("simple", url));
                        ToastUtils.showToast(WebViewActivity.this, "已复制到剪贴板");
                    }
                    break;
                }
                case R.id.more_open: {
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            // Opening the URL in an external app ignores the case where no app can
                            // handle it.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case R.id.more_refresh: {
                    webView.reload();
                    break;
                }
            }
        }
    };

    /**
     * Replaced each time the file chooser opens.
     */
    private Uri cameraUri = null;

    private void setCloseButtonVisible(boolean show) {
        FrameLayout frame = (FrameLayout) findViewById(R.id.appbar_web_item_close);
        frame.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaves the page regardless of history. Unlike exitPage, it sets no plugin result.
     */
    public void onClickAppBarCloseItem(View view) {
        if (webView == null) {
            return;
        }

        reportPostLinkClick();
        finish();
    }

    /**
     * Mirrors the back-key history logic for the title-bar arrow. With no usable history it calls
     * exitPage.
     */
    private void handleBack() {
        if (webView == null) {
            return;
        }
        if (returnToMine()) {
            return;
        }

        if (canGoBackInWebView()) {
            setCloseButtonVisible(true);
            boolean finished = getWebHelper().goBackSkippingRedirects(webView, isRedirect, lastUrl);
            if (webView.canGoBack()) {
                webView.goBack();
            }
            lastUrl = "";
            if (finished) {
                exitPage();
            }
        } else {
            exitPage();
        }
    }

    /**
     * Returns false when there is no history, when a noBack flag was seen, or when the current URL
     * contains canGoBack=false.
     */
    private boolean canGoBackInWebView() {
        if (!webView.canGoBack() || hasNoBackFlag) {
            return false;
        }
        String url = webView.getUrl();
        return !(!TextUtils.isEmpty(url) && url.contains("canGoBack=false"));
    }

    /**
     * Reports status 2 to the caller if a plugin was added, sends the type-18 event, then
     * finishes.
     */
    private void exitPage() {
        if (featureAdded) {
            setResultStatus(2);
        }
        reportPostLinkClick();
        finish();
    }

}
