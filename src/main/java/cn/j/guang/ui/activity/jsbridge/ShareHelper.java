/*
 * Bridges JavaScript in a WebView page to native actions of the hosting Activity. These actions
 * cover photo picking and camera capture, social logins, login-state reporting, user-info sync,
 * downloads, feedback upload, screen orientation, reward video ads and sharing to several
 * platforms. Methods marked @JavascriptInterface are called from the page on the WebView's bridge
 * thread, so most of them move to the UI thread through postToUiThread or the main Handler before
 * touching views. Results go back to the page by loading "javascript:" URLs into the same WebView.
 * Every share request passes through buildShareInfo, which parses the page's JSON, overlays the
 * context set by setActivityInfo and hands the entity to the ShareCallback. The host supplies that
 * callback and receives picker callback names, visibility changes and loading-state updates
 * through it.
 */
package cn.j.guang.ui.activity.jsbridge;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import cn.j.guang.AppConfig;
import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.library.web.assist.WebJsInterfaceBase;
import cn.j.guang.ui.activity.CameraActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.dialog.alert.AppInnerNotifyDialog;
import cn.zendador.ui.helper.ActivityHelper;
import cn.jalrevik.guang.utils.AppUtils;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.ad.adapters.TouTiaoRewardVideoLoader;
import cn.talrolor.hers.business.login.AccountDao;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.PullEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.cos.HuodongEntity;
import cn.j.hers.business.model.user.Account;
import cn.j.hers.business.network.DownloadBuilder;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.presenter.login.view.LoginCallback;
import cn.obrovel.business.service.AuthDialogManager;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.share.ShareHelper.SharePlatform;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.PermissionUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity and webView given to the constructor are the only targets of native actions and JS
 * replies. No setter replaces them, so they stay fixed for the object's life, and every guard only
 * tests them for null.
 */
public class ShareHelper extends WebJsInterfaceBase {

    /**
     * Receives every reply sent to the page through loadUrl("javascript:..."). WebView calls need
     * the UI thread, so most replies are wrapped in postToUiThread first.
     */
    private WebView webView;

    /**
     * Optional host hook. Every use is null-checked, so with no callback set, picker names, parsed
     * share entities and visibility or loading changes are simply dropped.
     */
    private ShareCallback callback;

    /**
     * Holds the reload flag from a requireLogin call that had to send a user without a name to
     * profile editing, and reloadAfterLogin replays it. Only the latest value is kept and it is
     * never reset, so a second such call overwrites the first.
     */
    private int reloadOnLogin;

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    /**
     * Reports a finished login for the flow that requireLogin deferred. It sends status 200 and
     * the current user id to appLoginFinish and reloads the page when the stored flag is 1. It
     * does not recheck the login or the name.
     */
    public void reloadAfterLogin() {
        notifyLoginFinished(200, UserSession.getUserId(), reloadOnLogin);
    }

    /**
     * Target of all intents, dialogs and finish calls. Several bridge methods cast it to
     * FragmentActivity for permission requests, so it must be one when those methods are used.
     */
    private Activity activity;

    /**
     * Neither argument is checked. A null activity makes most bridge methods return early through
     * isActivityGone, and a null webView silences the replies that test it.
     */
    public ShareHelper(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * When set, buildShareInfo replaces the page's activityId, id and shareImage with this
     * entity's values, and itemId is ignored.
     */
    private HuodongEntity activityEntity;
    // 分享来源
    private int shareSource;
    // 分享来源id
    private String itemId;
    /**
     * Copied into every parsed share entity, even when null. shareSource is passed unchanged as
     * the last argument of the page-triggered link shares. itemId is applied only when no
     * activityEntity is set.
     */
    private ActionFrom actionFrom;

    /**
     * Sets all four share-context fields at once. A null activityEntity lets itemId take effect in
     * buildShareInfo. The values persist for all later share calls until replaced.
     */
    public void setActivityInfo(HuodongEntity activityEntity, int shareSource, String itemId, ActionFrom from) {
        setShareSource(shareSource);
        setActionFrom(from);
        setItemId(itemId);
        setActivityEntity(activityEntity);
    }

    /**
     * Public on its own so itemId can change without touching the other context. It has an effect
     * only while activityEntity is null and the string is non-empty.
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    private void setShareSource(int shareSource) {
        this.shareSource = shareSource;
    }

    private void setActionFrom(ActionFrom actionFrom) {
        this.actionFrom = actionFrom;
    }

    private void setActivityEntity(HuodongEntity activityEntity) {
        this.activityEntity = activityEntity;
    }

    /**
     * After CAMERA is granted, opens CameraActivity with issns=true under request code 101. The
     * null check runs on the bridge thread, and the permission request itself runs on the UI
     * thread. callbackName is recorded on the callback before the activity starts, but only when a
     * callback is set.
     */
    @JavascriptInterface
    public void takePhotoForSNS(String callbackName) {
        if (isActivityGone()) {
            return;
        }
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                PermissionUtils.requestPermission((FragmentActivity) activity, Manifest.permission.CAMERA, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (callback != null) {
                            callback.setJsCallbackMethodName(callbackName);
                        }
                        Intent intent = new Intent(activity, CameraActivity.class);
                        intent.putExtra("issns", true);
                        activity.startActivityForResult(intent, 101);
                    }
                });
            }
        });
    }

    /**
     * 选择图片
     */
    @JavascriptInterface
    public void choosePictureForSNS(String callbackName, int maxCount) {
        // After WRITE_EXTERNAL_STORAGE is granted, opens SelectPhotoActivity with issns=true and
        // maxCount passed through unchanged. It uses request code 100, which is distinct from the
        // camera's 101.
        if (isActivityGone()) {
            return;
        }
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                PermissionUtils.requestPermission((FragmentActivity) activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (callback != null) {
                            callback.setJsCallbackMethodName(callbackName);
                        }
                        Intent intent = new Intent(activity, SelectPhotoActivity.class);
                        intent.putExtra("issns", true);
                        intent.putExtra("maxCount", maxCount);
                        activity.startActivityForResult(intent, 100);
                    }
                });
            }
        });
    }

    /**
     * 选择图片
     */
    @JavascriptInterface
    @Deprecated
    public void UploadImgStreamFromAbulm(String callbackName, int maxCount, boolean isSns) {
        // isSns chooses between request code 202 in this branch and 102 in the two-argument
        // overload. Apart from that code, both paths build the same intent.
        if (isSns) {
            if (isActivityGone()) {
                return;
            }
            postToUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionUtils.requestPermission((FragmentActivity) activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            if (callback != null) {
                                callback.setJsCallbackMethodName(callbackName);
                            }
                            Intent intent = new Intent(activity, SelectPhotoActivity.class);
                            intent.putExtra("issns", true);
                            intent.putExtra("maxCount", maxCount);
                            activity.startActivityForResult(intent, 202);
                        }
                    });
                }
            });
        } else {
            // Delegates to the non-deprecated overload, which launches with request code 102.
            UploadImgStreamFromAbulm(callbackName, maxCount);
        }
    }

    /**
     * 拍照
     */
    @JavascriptInterface
    @Deprecated
    public void UploadImgStreamFromTake(String callbackName, boolean isSns) {
        // Same split as the album variant: isSns true launches the camera under request code 204,
        // and false delegates to the one-argument overload, which uses 104.
        if (isSns) {
            if (isActivityGone()) {
                return;
            }
            postToUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionUtils.requestPermission((FragmentActivity) activity, Manifest.permission.CAMERA, new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            if (callback != null) {
                                callback.setJsCallbackMethodName(callbackName);
                            }
                            Intent intent = new Intent(activity, CameraActivity.class);
                            intent.putExtra("issns", true);
                            activity.startActivityForResult(intent, 204);
                        }
                    });
                }
            });
        } else {
            UploadImgStreamFromTake(callbackName);
        }
    }

    /**
     * 选择图片
     */
    @JavascriptInterface
    public void UploadImgStreamFromAbulm(String callbackName, int maxCount) {
        // Identical to choosePictureForSNS apart from request code 102, which is the only thing
        // telling the two results apart.
        if (isActivityGone()) {
            return;
        }
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                PermissionUtils.requestPermission((FragmentActivity) activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (callback != null) {
                            callback.setJsCallbackMethodName(callbackName);
                        }
                        Intent intent = new Intent(activity, SelectPhotoActivity.class);
                        intent.putExtra("issns", true);
                        intent.putExtra("maxCount", maxCount);
                        activity.startActivityForResult(intent, 102);
                    }
                });
            }
        });
    }

    /**
     * 拍照
     */
    @JavascriptInterface
    public void UploadImgStreamFromTake(String callbackName) {
        // Camera counterpart of the method above. It differs from takePhotoForSNS only in request
        // code 104.
        if (isActivityGone()) {
            return;
        }
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                PermissionUtils.requestPermission((FragmentActivity) activity, Manifest.permission.CAMERA, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        if (callback != null) {
                            callback.setJsCallbackMethodName(callbackName);
                        }
                        Intent intent = new Intent(activity, CameraActivity.class);
                        intent.putExtra("issns", true);
                        activity.startActivityForResult(intent, 104);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void goTaobao(String itemId) {
        // The itemId value is passed straight to AppUtils.openUrl as the address to open. Empty
        // input or a null activity does nothing. This runs on the bridge thread.
        if (TextUtils.isEmpty(itemId) || isActivityGone()) {
            return;
        }
        AppUtils.openUrl(activity, itemId);
    }

    @JavascriptInterface
    public void goTaobao(String itemId, String siteId) {
        if (isActivityGone() || TextUtils.isEmpty(itemId) || TextUtils.isEmpty(siteId)) {
            return;
        }
    }

    @JavascriptInterface
    public void feedbackToQQ(String qq) {
        // Checks that the QQ client package is installed first. If it is, the qq value is placed
        // into a chat deep link opened with ACTION_VIEW; otherwise a toast says QQ is not
        // installed.
        if (TextUtils.isEmpty(qq) || isActivityGone()) {
            return;
        }
        if (KeyboardUtils.isPackageInstalled(activity, "com.tencent.mobileqq")) {
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq + "&version=1&src_type=web&web_src=b.qq.com";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } else {
            DialogUtils.showToast("您当前未安装QQ");
        }
    }

    /**
     * The null checks sit inside the UI runnable, so they see the state at the time the post runs.
     * AuthDialogManager receives the webView and callbackName together with the activity.
     */
    @JavascriptInterface
    public void loginWithSina(final String callbackName) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone() || isWebViewGone()) {
                    return;
                }
                AuthDialogManager.getInstance().authorize(activity, webView, callbackName, null);
            }
        });
    }

    /**
     * Same pattern as loginWithSina, routed to authorizeWechat.
     */
    @JavascriptInterface
    public void loginWithWeiXin(final String callbackName) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone() || isWebViewGone()) {
                    return;
                }
                AuthDialogManager.getInstance().authorizeWechat(activity, webView, callbackName, null);
            }
        });
    }

    /**
     * Same pattern as loginWithSina, routed to authorizeWithHandler.
     */
    @JavascriptInterface
    public void loginWithQQ(final String callbackName) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone() || isWebViewGone()) {
                    return;
                }
                AuthDialogManager.getInstance().authorizeWithHandler(activity, webView, callbackName, null);
            }
        });
    }

    /**
     * Only 1 means visible. The int is reduced to visible == 1 before AppUtils.sendMainTabVisible,
     * so 0, 2 or any other value hides the tab.
     */
    @JavascriptInterface
    public void setMainTabVisible(final int visible) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                AppUtils.sendMainTabVisible(activity, visible == 1);
            }
        });
    }

    @JavascriptInterface
    public void updateUserInfo(String info) {
        // Runs on the bridge thread. With no current account, the JSON is never parsed.
        Account account = AccountDao.getInstance().getCurrentAccount();
        if (account == null) {
            return;
        }
        try {
            JSONObject ob = new JSONObject(info);

            String id = null;
            if (ob.has("id")) {
                id = ob.getString("id");
            }
            // Fields are applied only when the JSON's id matches the signed-in account's UId. For
            // example, id "42" updates account 42 but is ignored for account 7. Absent keys leave
            // their fields untouched, and the account is saved once at the end.
            if (account.getUId() == DensityUtils.parseNumber(id, 0L)) {
                if (ob.has("status")) {
                    // status goes through DensityUtils.parseNumber with default 0 before setState;
                    // the other keys are stored as plain strings.
                    account.setState(DensityUtils.parseNumber(ob.getString("status"), 0));
                }
                if (ob.has("platformStr")) {
                    account.setOrigin(ob.getString("platformStr"));
                }
                if (ob.has("headUrl")) {
                    account.setPortrait(ob.getString("headUrl"));
                }
                if (ob.has("nickName")) {
                    account.setName(ob.getString("nickName"));
                }
                AccountDao.getInstance().updateAccount(account);
            }

        } catch (JSONException e) {
            // Malformed JSON is only logged. If a getString throws after some setters have run,
            // those changes stay on the in-memory account but updateAccount is not called.
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getUserInfo() {
        // Returns synchronously, so the page gets the string as the call's result. The result may
        // be null, which getHersUserInfo turns into an empty string.
        return Account.UserLocalInfo.getUserAll();
    }

    @JavascriptInterface
    public void getHersUserInfo(final String callbackName) {
        // The user string is read on the bridge thread, and only the loadUrl goes to the UI
        // thread. Null becomes "", so the page receives '' rather than 'null'.
        String info = getUserInfo();
        final String userJson = info == null ? "" : info;
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null || TextUtils.isEmpty(callbackName)) {
                    return;
                }
                // Builds a call such as javascript:onUser('...'), with the user string inside
                // single quotes.
                String url = "javascript:" + callbackName + "('" + userJson + "')";
                webView.loadUrl(url);
            }
        });
    }

    /**
     * h5调用的下载接口，由原生进行下载
     */
    @JavascriptInterface
    public void downloadApp(final String url, final String fileName2) {
        // An empty fileName2 falls back to StringFormatUtils.getFileNameFromUrl(url). The same
        // name serves as notification title and destination file name. The toast appears as soon
        // as the download is enqueued, not when it finishes.
        if (isActivityGone()) {
            return;
        }
        final String fileName = TextUtils.isEmpty(fileName2) ? StringFormatUtils.getFileNameFromUrl(url) : fileName2;
        PermissionUtils.requestPermission((FragmentActivity) activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                DownloadBuilder.getInstance(activity)
                        .setShowRunningNotification(true)
                        .setVisibleInDownloadsUi(true)
                        .setTitle(fileName)
                        .setDestination("", fileName)
                        .enqueueDownload(url);
                ToastUtils.showToast(JcnApplication.getApp(), fileName + " 开始下载");
            }
        });
    }

    /**
     * h5根据isAppInstalled()方法判断app是否安装
     */
    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        // Returns false with no activity; otherwise returns whatever
        // ScreenUtils.checkPermissionGranted gives for packageName.
        if (isActivityGone()) {
            return false;
        }
        return ScreenUtils.checkPermissionGranted(activity, packageName);
    }

    @JavascriptInterface
    public void showAppInnerDialog(String content) {
        // content is parsed into a PullEntity with Gson on the UI thread. Any parse or dialog
        // failure is caught and logged, and a null parse result shows nothing. Only showContent
        // reaches the dialog.
        if (isActivityGone()) {
            return;
        }
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new Gson();
                    PullEntity pullBean = gson.fromJson(content, PullEntity.class);
                    if (pullBean != null) {
                        AppInnerNotifyDialog dialog = new AppInnerNotifyDialog(activity, pullBean.showContent);
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void onBackPressed() {
        // Finishing is posted to the UI thread rather than done on the bridge thread that calls
        // in.
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void onBackHome() {
        // Starts MainActivity through MineNavigator before finishing this activity. Both steps run
        // on the calling thread.
        if (isActivityGone()) {
            return;
        }
        MineNavigator.getInstance().openActivity(activity, MainActivity.class);
        activity.finish();
    }

    @JavascriptInterface
    public void appLogin(final int reload) {
        // Delegates to requireLogin. A reload of 1 asks for a page reload once appLoginFinish has
        // been sent.
        if (isActivityGone()) {
            return;
        }
        requireLogin(reload, activity);
    }

    /**
     * Drops the runnable when it is null or when the activity is null at post time. runOnUiThread
     * runs it immediately if already on the UI thread and queues it otherwise.
     */
    private void postToUiThread(Runnable runnable) {
        if (runnable != null && !isActivityGone()) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Three outcomes. A logged-in user with a name gets 200 reported at once. A logged-in user
     * without a name has reload stored in reloadOnLogin, and profile editing opens only when the
     * activity field is a WebViewActivity; reloadAfterLogin must report later. A user who is not
     * logged in gets the login flow opened on act.
     */
    public void requireLogin(final int reload, Activity act) {
        if (act == null) {
            return;
        }
        if (UserSession.isLoggedIn()) {
            if (UserSession.hasName()) {
                notifyLoginFinished(200, UserSession.getUserId(), reload);
            } else {
                reloadOnLogin = reload;
                if (activity != null && activity instanceof WebViewActivity) {
                    ((WebViewActivity) activity).openProfileEdit();
                }
            }
        } else {
            MineNavigator.getInstance().openLogin(act, new LoginCallback() {
                @Override
                public void onLoginSuccess() {
                    // A login that succeeds for a user with no name sends nothing to the page
                    // here.
                    if (UserSession.hasName()) {
                        notifyLoginFinished(200, UserSession.getUserId(), reload);
                    }
                }

                @Override
                public void onLoginFail() {
                    // Failure reports status 500 with an empty id and never reloads, giving
                    // javascript:appLoginFinish(500,'').
                    notifyLoginFinished(500, "", 0);
                }
            });
        }
    }

    /**
     * Calls the page's fixed appLoginFinish function: status 200 with user id 123 gives
     * javascript:appLoginFinish(200,'123'). reload == 1 reloads the WebView right after that load
     * is issued; any other value leaves the page alone.
     */
    private void notifyLoginFinished(final int status, final String userId, final int reload) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    return;
                }
                String json = "javascript:appLoginFinish(" + status + ",'" + userId + "')";
                webView.loadUrl(json);
                if (reload == 1) {
                    webView.reload();
                }
            }
        });
    }

    @JavascriptInterface
    public void getShareInfo(String json) {
        // The returned entity is discarded. Only buildShareInfo's side effect remains: the parsed
        // entity is handed to callback.setJsCallbackShareObj.
        buildShareInfo(json);
    }

    /**
     * Returns null for empty JSON or for JSON that Gson cannot parse, and every caller treats null
     * as nothing to share. Otherwise the entity is enriched from this helper's fields and passed
     * to setJsCallbackShareObj, including on every share method's call.
     */
    private ShareInfoEntity buildShareInfo(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        ShareInfoEntity shareBean = null;
        try {
            shareBean = new Gson().fromJson(json, ShareInfoEntity.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if (shareBean == null) {
            return null;
        }

        // 有活动信息时用app内的活动数据覆盖，否则带上外面设置的itemId
        if (activityEntity != null) {
            // activityId is turned into a string by concatenation, so an activityId of 15 becomes
            // "15".
            shareBean.activityId = "" + activityEntity.activityId;
            shareBean.id = activityEntity.id;
            shareBean.shareImage = activityEntity.Filedata;
        } else if (!TextUtils.isEmpty(itemId)) {
            shareBean.itemId = itemId;
        }
        // Set even when null, replacing any actionFrom value the JSON carried.
        shareBean.actionFrom = actionFrom;
        if (callback != null) {
            callback.setJsCallbackShareObj(shareBean);
        }

        return shareBean;
    }

    @JavascriptInterface
    public void showShareButton(final String json) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                // The entity may be null here. ShareAction then only cancels the dialog on click
                // and shares nothing.
                DialogUtils.showShareMenu(activity, new ShareAction(activity, buildShareInfo(json)));
            }
        });
    }

    @JavascriptInterface
    public void shareToFriend(final String json) {
        // Posted through the shared main Handler, so unlike postToUiThread the runnable is queued
        // even when the activity is null and is checked only when it runs. Image shares go to
        // shareImage with WXSESSION. Link shares use type 1, and the fifth argument is true only
        // when shareUrl contains the fixed path; a null shareUrl takes the false branch.
        cn.j.hers.business.share.ShareHelper.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                ShareInfoEntity entity = buildShareInfo(json);
                if (entity == null) {
                    return;
                }
                if (entity.isShareImg()) {
                    shareImage(activity, entity, SharePlatform.WXSESSION);
                } else {
                    if (entity.shareUrl != null && entity.shareUrl.contains("http://www.site.example/m/pickxks")) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 1, false, true, shareSource);
                    } else {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 1, false, false, shareSource);
                    }
                }
            }
        });
    }

    /**
     * Same as shareToFriend, except link shares use type 6, and compat mode is switched on first
     * when the entity carries mini-program data. Image shares still go to WXSESSION.
     */
    @JavascriptInterface
    public void shareAsWxMiniProgram(final String json) {
        cn.j.hers.business.share.ShareHelper.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                ShareInfoEntity entity = buildShareInfo(json);
                if (entity == null) {
                    return;
                }
                if (entity.isShareImg()) {
                    shareImage(activity, entity, SharePlatform.WXSESSION);
                } else {
                    if (entity.getWxMiniProgram() != null) {
                        entity.getWxMiniProgram().setUseCompatMode(true);
                    }
                    if (entity.shareUrl != null && entity.shareUrl.contains("http://www.site.example/m/pickxks")) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 6, false, true, shareSource);
                    } else {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 6, false, false, shareSource);
                    }
                }
            }
        });
    }

    /**
     * Differs from shareAsWxMiniProgram only in leaving the mini-program compat mode unchanged.
     */
    @JavascriptInterface
    public void shareAsWxMiniProgram2(final String json) {
        cn.j.hers.business.share.ShareHelper.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                ShareInfoEntity info = buildShareInfo(json);
                if (info == null) {
                    return;
                }
                if (info.isShareImg()) {
                    shareImage(activity, info, SharePlatform.WXSESSION);
                } else {
                    if (info.shareUrl != null && info.shareUrl.contains("http://www.site.example/m/pickxks")) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, info, 6, false, true, shareSource);
                    } else {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, info, 6, false, false, shareSource);
                    }
                }
            }
        });
    }

    @Deprecated
    @JavascriptInterface
    public void shareImgAndLinkToWeiXinFriend(final String json) {
        // Never checks isShareImg: every entity goes through the link share with type 1. It is
        // posted through postToUiThread rather than the main Handler.
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                ShareInfoEntity entity = buildShareInfo(json);
                if (entity == null) {
                    return;
                }
                if (entity.shareUrl != null && entity.shareUrl.contains("http://www.site.example/m/pickxks")) {
                    cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 1, false, true, shareSource);
                } else {
                    cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 1, false, false, shareSource);
                }
            }
        });
    }

    @JavascriptInterface
    public void shareToCircle(final String json) {
        // Timeline variant: images go to WXTIMELINE, and links use type 2.
        cn.j.hers.business.share.ShareHelper.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                ShareInfoEntity entity = buildShareInfo(json);
                if (entity == null) {
                    return;
                }
                if (entity.isShareImg()) {
                    shareImage(activity, entity, SharePlatform.WXTIMELINE);
                } else {
                    if (entity.shareUrl != null && entity.shareUrl.contains("http://www.site.example/m/pickxks")) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 2, false, true, shareSource);
                    } else {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 2, false, false, shareSource);
                    }
                }
            }
        });
    }

    /**
     * Time in ms of the last accepted shareToWeibo call. It starts at 0, so the first call always
     * passes.
     */
    private long lastShareTime;

    @JavascriptInterface
    public void shareToWeibo(final String json) {
        // Calls within 3000 ms of the last accepted one are dropped. After a call accepted at
        // 10000, a call at 12500 is ignored and one at 13100 passes. The time is recorded before
        // parsing, so a call later rejected for bad JSON still blocks the next 3 seconds.
        if (System.currentTimeMillis() - lastShareTime < 3000) {
            return;
        }
        lastShareTime = System.currentTimeMillis();
        cn.j.hers.business.share.ShareHelper.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                ShareInfoEntity entity = buildShareInfo(json);
                if (entity == null) {
                    return;
                }
                if (entity.isShareImg()) {
                    shareImage(activity, entity, SharePlatform.SINA);
                } else {
                    if (entity.shareUrl != null && entity.shareUrl.contains("http://www.site.example/m/pickxks")) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 5, false, true, shareSource);
                    } else {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 5, false, false, shareSource);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void shareToQfriend(final String json) {
        // QQ chat variant: images go to SharePlatform.QQ, and links use type 3.
        cn.j.hers.business.share.ShareHelper.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                ShareInfoEntity entity = buildShareInfo(json);
                if (entity == null) {
                    return;
                }
                if (entity.isShareImg()) {
                    shareImage(activity, entity, SharePlatform.QQ);
                } else {
                    if (entity.shareUrl != null && entity.shareUrl.contains("http://www.site.example/m/pickxks")) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 3, false, true, shareSource);
                    } else {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 3, false, false, shareSource);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void shareToQzone(final String json) {
        // Qzone variant posted through postToUiThread: images go to QZONE, and links use type 4.
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                ShareInfoEntity entity = buildShareInfo(json);
                if (entity == null) {
                    return;
                }
                if (entity.isShareImg()) {
                    shareImage(activity, entity, SharePlatform.QZONE);
                } else {
                    if (entity.shareUrl != null && entity.shareUrl.contains("http://www.site.example/m/pickxks")) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 4, false, true, shareSource);
                    } else {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, entity, 4, false, false, shareSource);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void backToApp() {
        // The callback hears onBackToApp before the activity check, so it fires even when there is
        // no activity to finish. finish runs on the calling thread.
        if (callback != null) {
            callback.onBackToApp();
        }
        if (isActivityGone()) {
            return;
        }
        activity.finish();
    }

    @JavascriptInterface
    public void setTabVisible(final int visible) {
        // The raw int is forwarded untouched; unlike setMainTabVisible, no visible == 1 mapping
        // happens here.
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSetTabVisiable(visible);
                }
            }
        });
    }

    @JavascriptInterface
    public void setTitleVisible(final int visible) {
        // Same as setTabVisible, but for the title. Nothing happens without a callback.
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSetTitleVisible(visible);
                }
            }
        });
    }

    @JavascriptInterface
    public void uploadFeedback(String comment, String contact) {
        // An empty comment returns before the loading view is shown. A null contact becomes an
        // empty string, and both values are URL-encoded before they enter the query.
        if (TextUtils.isEmpty(comment)) {
            return;
        }
        comment = URLEncoder.encode(comment);
        contact = URLEncoder.encode(contact == null ? "" : contact);
        if (callback != null) {
            callback.onLoadingViewVisibility(View.VISIBLE);
        }
        // The uid query value is read from the Member-miei preference.
        String uuid = PrefUtils.getPref("Member-miei", "");
        // The query is mobileApiUrl plus "/?method=comment", then &uid, &content and &contact. For
        // example, the comment "hi there" is sent as content=hi+there. The result then passes
        // through KeyboardUtils.buildDeviceQuery.
        String url = String.format("%s%s&uid=%s&content=%s&contact=%s", AppConfig.mobileApiUrl, "/?method=comment", uuid, comment, contact);
        url = KeyboardUtils.buildDeviceQuery(url);
        HttpClient.postJson(url, null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleUploadResponse((JSONObject) response);
            }

            // Does nothing at all, not even hiding the loading view, if the activity is null or
            // finishing. A true result shows a toast and finishes the activity. A false result
            // only hides the loading view, and a missing "result" key is logged as a
            // JSONException.
            void handleUploadResponse(JSONObject response) {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onLoadingViewVisibility(View.GONE);
                }
                try {
                    if (response != null && response.getBoolean("result")) {
                        ToastUtils.showToast(activity, "您的意见已提交，我们会尽快处理");
                        activity.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors hide the loading view and show a retry toast, under the same
                // finishing check as the success path.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (callback != null) {
                    callback.onLoadingViewVisibility(View.GONE);
                }
                ToastUtils.showToast(activity, "网络繁忙，请稍后重试");
            }
        }, this);
    }

    /**
     * 横竖屏切换
     *
     * @param orientation 0竖屏 1横屏
     */
    @JavascriptInterface
    public void setScreenOrientation(int orientation) {
        // Values outside 0..1, such as 2 or -1, are ignored. The orientation is requested only
        // when it differs from the current request, so repeated calls change nothing further.
        if (orientation > 1 || orientation < 0) {
            return;
        }
        if (!isActivityGone()) {
            if (orientation == 0) {
                if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }
    }

    @JavascriptInterface
    public void checkNotifPermission(final String callbackName) {
        postToUiThread(new Runnable() {
            @Override
            public void run() {
                // The boolean is sent inside quotes, so the page receives 'true' or 'false' as
                // text.
                boolean enable = ActivityHelper.isNotificationEnabled(activity);
                webView.loadUrl("javascript:" + callbackName + "('" + enable + "')");
            }
        });
    }

    @JavascriptInterface
    public void toAppNotifSettings() {
        // Opens notification settings through MineNavigator with request code 65522, on the
        // calling thread.
        MineNavigator.getInstance().openNotificationSettings(activity, 65522);
    }

    @JavascriptInterface
    public void showTouTiaoRewardVideo(String codeId) {
        // Each call builds a new loader for codeId. Its outcomes map to fixed page functions:
        // onToutiaoVideoAdError, onToutiaoVideoAdClose, onToutiaoVideoAdSkipped and
        // onToutiaoVideoAdVerify.
        TouTiaoRewardVideoLoader adLoader = new TouTiaoRewardVideoLoader(activity, codeId);
        adLoader.loadRewardVideo(new TouTiaoRewardVideoLoader.RewardCallback() {
            @Override
            public void onFail() {
                webView.loadUrl("javascript:onToutiaoVideoAdError()");
            }

            @Override
            public void onClose() {
                webView.loadUrl("javascript:onToutiaoVideoAdClose()");
            }

            @Override
            public void onSkip() {
                webView.loadUrl("javascript:onToutiaoVideoAdSkipped()");
            }

            @Override
            public void onReward(boolean rewardVerify, int rewardAmount, String rewardName) {
                // For example, true, 10 and "coins" give
                // javascript:onToutiaoVideoAdVerify(true,10,'coins'), with the name quoted and the
                // others passed raw.
                webView.loadUrl("javascript:onToutiaoVideoAdVerify(" + rewardVerify + "," + rewardAmount + ",'" + rewardName + "')");
            }
        });
    }

    /**
     * Only tests for null, so a finishing or destroyed activity still counts as present.
     */
    private boolean isActivityGone() {
        return this.activity == null;
    }

    private boolean isWebViewGone() {
        return this.webView == null;
    }

    /**
     * Implemented by the host. setJsCallbackShareObj can arrive on the bridge thread through
     * getShareInfo and on the UI thread through the share methods. onBackToApp and the VISIBLE
     * loading update come straight from the bridge thread.
     */
    public interface ShareCallback {

        void setJsCallbackMethodName(String jsCallbackMethodName);

        void setJsCallbackShareObj(ShareInfoEntity activityCardBean);

        void onBackToApp();

        void onSetTabVisiable(int visiable);

        void onSetTitleVisible(int visible);

        void onLoadingViewVisibility(int visibility);

    }

    /**
     * Any null argument or an empty image URL shows share_faild and returns false; true means only
     * that the share was started. actionFrom is forced to Webview, replacing the value
     * buildShareInfo set. Only success records stats, with the platform converted through
     * SharePlatform.toCode.
     */
    private static boolean shareImage(final Activity activity, final ShareInfoEntity info, final SharePlatform platform) {
        if (activity == null || platform == null || info == null || TextUtils.isEmpty(info.getShareImgUrl())) {
            ToastUtils.showToast(JcnApplication.getApp(), R.string.share_faild);
            return false;
        }
        info.actionFrom = ActionFrom.Webview;
        JcnApplication.getApp().getComponent().share(activity, platform, info.getShareImgUrl(), new cn.j.hers.business.share2.ShareCallback() {
            @Override
            public void onSuccess() {
                StatsRecorder.recordShare(info, false, SharePlatform.toCode(platform));
                ToastUtils.showToast(JcnApplication.getApp(), R.string.share_success);
            }

            @Override
            public void onFailure() {
                ToastUtils.showToast(JcnApplication.getApp(), R.string.share_faild);
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(JcnApplication.getApp(), R.string.share_cancel);
            }

            @Override
            public void onError(String err) {
                // The error text from the share component is shown as it is.
                ToastUtils.showToast(JcnApplication.getApp(), err);
            }
        });

        return true;
    }

    /**
     * Click handler for the share menu. The view id picks the platform, and each entry uses a link
     * share when the entity allows it for that platform, falling back to shareImage otherwise. It
     * passes -1 where the page methods pass shareSource.
     */
    public static class ShareAction implements View.OnClickListener {

        private Activity activity;
        private ShareInfoEntity shareInfo;

        public ShareAction(Activity activity, ShareInfoEntity shareInfo) {
            this.activity = activity;
            this.shareInfo = shareInfo;
        }

        @Override
        public void onClick(View view) {
            // When the view's tag holds the menu's Dialog, it is cancelled first, so the menu
            // closes even when nothing can be shared.
            Object object = view.getTag();
            if (object != null && object instanceof Dialog) {
                ((Dialog) object).cancel();
            }
            if (activity == null || shareInfo == null) {
                return;
            }
            switch (view.getId()) {
                // Link share types match the page methods: 1 with WXSESSION, 2 with WXTIMELINE, 3
                // with QQ, 4 with QZONE and 5 with SINA. Unknown ids do nothing.
                case R.id.layout_dialog_wxfriend:
                    if (shareInfo.canShareUrlWithWeChatSession()) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, shareInfo, 1, false, false, -1);
                    } else {
                        shareImage(activity, shareInfo, SharePlatform.WXSESSION);
                    }
                    break;
                case R.id.layout_dialog_wxcircle:
                    if (shareInfo.canShareUrlWithWeChatTimeline()) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, shareInfo, 2, false, false, -1);
                    } else {
                        shareImage(activity, shareInfo, SharePlatform.WXTIMELINE);
                    }
                    break;
                case R.id.layout_dialog_qqfriend:
                    if (shareInfo.canShareUrlWithQQ()) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, shareInfo, 3, false, false, -1);
                    } else {
                        shareImage(activity, shareInfo, SharePlatform.QQ);
                    }
                    break;
                case R.id.layout_dialog_qqzone:
                    if (shareInfo.canShareUrlWithQzone()) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, shareInfo, 4, false, false, -1);
                    } else {
                        shareImage(activity, shareInfo, SharePlatform.QZONE);
                    }
                    break;
                case R.id.layout_dialog_sina:
                    if (shareInfo.canShareUrlWithWeibo()) {
                        cn.jalrevik.guang.service.ShareHelper.share(activity, shareInfo, 5, false, false, -1);
                    } else {
                        shareImage(activity, shareInfo, SharePlatform.SINA);
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
