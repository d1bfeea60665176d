/*
 * Acts as the app's single entry point for sharing to WeChat, QQ, Qzone and Weibo. init creates
 * each SDK client once, and createHandlers then wraps those clients in one ShareHandler per
 * target, so createHandlers must run after init. The share overloads pick a handler by
 * SharePlatform and send either an image or a titled webpage, which may become a mini program.
 * When the activity can show a loading view, they wrap the caller's callback so that any outcome
 * hides the loading view. Result codes that are not 0 become a single onError or onFailure. A
 * separate set of lazily built senders, tied to an AuthCallback, handles replies from the login
 * and auth flows.
 */
package cn.j.hers.business.share;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.j.guang.library.util.ActivityUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.ResourceIds;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.obrovel.business.service.AuthCallback;
import cn.j.hers.business.share2.ShareCallback;
import cn.j.hers.business.share2.ShareHandler;
import cn.j.hers.business.share2.ShareLoadingView;
import cn.j.hers.business.share.sender.QqShareSender;
import cn.j.hers.business.share.sender.WeiboShareSender;
import cn.j.hers.business.share.sender.WxShareSender;
import cn.j.hers.business.share.result.ShareSender;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

/**
 * 第三方分享操作类
 */
public class ShareHelper {

    /**
     * Set by most share paths before the handler runs and reset to null by the wrapping callback
     * on any outcome; the QQ paths give the callback only to the handler and leave this field as
     * it was.
     */
    private ShareCallback callback;
    /**
     * Holds the AuthCallback from the latest bind or init call, whichever sender it was for, so
     * getService reports only the last one.
     */
    private AuthCallback service;

    private ShareSender qqSender;
    private ShareSender wxSender;
    private WeiboShareSender weiboSender;

    /**
     * The sender is built on first use with whatever wxApi holds at that moment and then cached,
     * so init must run first or the cached sender keeps a null client.
     */
    private ShareSender getWxSender() {
        if (wxSender == null) {
            wxSender = new WxShareSender(wxApi);
        }
        return wxSender;
    }

    private ShareSender getQqSender() {
        if (qqSender == null) {
            qqSender = new QqShareSender(tencent);
        }
        return qqSender;
    }

    public WeiboShareSender getWeiboSender() {
        if (weiboSender == null) {
            weiboSender = new WeiboShareSender(getWeibo());
        }
        return weiboSender;
    }

    public void sendWx(String code, String state) {
        getWxSender().onResult(code, state);
    }

    public void bindWxService(AuthCallback service) {
        this.service = service;
        getWxSender().canHandle(service);
    }

    public void initQqShare(AuthCallback service, Activity activity) {
        this.service = service;
        ((QqShareSender)getQqSender()).init(activity);
        getQqSender().canHandle(service);
    }

    public void bindWeiboService(AuthCallback service, Activity activity) {
        this.service = service;
        getWeiboSender().init(activity);
        getWeiboSender().canHandle(service);
    }

    public AuthCallback getService() {
        return service;
    }

    public ShareCallback getCallback() {
        return callback;
    }

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    private IWXAPI wxApi;

    public IWXAPI getWxApi() {
        return this.wxApi;
    }

    private Tencent tencent;

    public Tencent getTencent() {
        return this.tencent;
    }

    /**
     * Created and registered only once per helper; later calls return the same client even when
     * given a different context.
     */
    private IWXAPI initWxApi(Context context) {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        return wxApi;
    }

    /**
     * Like initWxApi, the first context passed wins and later calls reuse that instance.
     */
    private Tencent initTencent(Context context) {
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        }
        return tencent;
    }

    private com.sina.weibo.sdk.d.a_2 weiboApi;

    /**
     * Runs once per helper; the AuthInfo carries the app key and the redirect URL, and the loop
     * below blocks the calling thread until the static call stops throwing.
     */
    private com.sina.weibo.sdk.d.a_2 initWeibo(Activity activity) {
        if (weiboApi == null) {
            AuthInfo authInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY",
                    "http://www.app.example/", "");
            weiboApi = com.sina.weibo.sdk.d.b_2.a(activity);
            weiboApi.a(activity, authInfo);
            /* 循环等待，直到微博 SDK 就绪不再抛出异常 */
            while (true) {
                // Retries every 50 ms and leaves the loop on the first call that returns normally;
                // an interrupted sleep is logged and the loop carries on.
                try {
                    com.sina.weibo.sdk.a_2.a();
                    break;
                } catch (Exception e) {
                    Log.d("新浪微博", "开始循环");
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            Log.d("新浪微博", "循环完成");
        }
        return weiboApi;
    }

    public com.sina.weibo.sdk.d.a_2 getWeibo() {
        return this.weiboApi;
    }

    private ShareHandler wxSessionHandler;
    private ShareHandler wxTimelineHandler;
    private ShareHandler qqHandler;
    private ShareHandler qzoneHandler;
    private ShareHandler weiboHandler;

    /**
     * Each call returns a fresh helper with no clients or handlers; only mainHandler is shared
     * between instances.
     */
    public static ShareHelper newInstance() {
        return new ShareHelper();
    }

    /**
     * Must come before createHandlers, because that method reads the three client fields set here.
     */
    public ShareHelper init(Activity activity) {
        initWxApi(activity);
        initTencent(activity);
        initWeibo(activity);
        return this;
    }

    /**
     * Calling it again replaces every handler, and callbacks set on the old handlers are lost.
     */
    public ShareHelper createHandlers() {
        qqHandler = new QqShareHelper(tencent);
        qzoneHandler = new QzoneShare(tencent);
        // This one handler serves both plain session webpages and mini program shares.
        wxSessionHandler = new WeChatMiniProgramShare(wxApi);
        wxTimelineHandler = new WxShare(wxApi);
        weiboHandler = new WeiboShare(weiboApi);
        return this;
    }

    private int shareWxSessionUrl(Activity activity, String imageUrl, ShareCallback callback)
            throws Exception {
        // An empty image URL returns 2 before the callback is stored or the handler is touched.
        if (wxSessionHandler == null || TextUtils.isEmpty(imageUrl)) {
            return 2;
        } else {
            setCallback(callback);
            return wxSessionHandler.shareImage(activity, imageUrl);
        }
    }

    /**
     * The parameter names are shifted against the values given: share passes title, summary, page
     * URL and image URL in that order, and they reach shareWebpage in that same order.
     */
    private int shareWxSession(Activity activity, String imageUrl, String title, String summary,
                               String url, ShareCallback callback) {
        if (wxSessionHandler == null) {
            return 2;
        } else {
            setCallback(callback);
            return wxSessionHandler.shareWebpage(activity, imageUrl, title, summary, url);
        }
    }

    private int shareWxMiniProgram(Activity activity, String imageUrl, String title, String summary,
                               String url, ShareInfoEntity.WXMiniProgram miniProgram, ShareCallback callback) {
        if (wxSessionHandler == null) {
            return 2;
        } else {
            setCallback(callback);
            return wxSessionHandler.shareMiniProgram(activity, imageUrl, title, summary, url, miniProgram);
        }
    }

    private int shareWxTimelineUrl(Activity activity, String imageUrl, ShareCallback callback)
            throws Exception {
        if (wxTimelineHandler == null || TextUtils.isEmpty(imageUrl)) {
            return 2;
        } else {
            setCallback(callback);
            return wxTimelineHandler.shareImage(activity, imageUrl);
        }
    }

    private int shareWxTimeline(Activity activity, String imageUrl, String title, String summary,
                                String url, ShareCallback callback) {
        if (wxTimelineHandler == null) {
            return 2;
        } else {
            setCallback(callback);
            return wxTimelineHandler.shareWebpage(activity, title, title, summary, url);
        }
    }

    private int shareQqUrl(Activity activity, String imageUrl, ShareCallback callback)
            throws Exception {
        if (qqHandler == null || TextUtils.isEmpty(imageUrl)) {
            return 2;
        } else {
            // Unlike the other paths, only the QQ handler receives the callback, and it reports
            // back through its SDK listener.
            qqHandler.setCallback(callback);
            return qqHandler.shareImage(activity, imageUrl);
        }
    }

    private int shareQq(Activity activity, String imageUrl, String title, String summary, String url,
                        ShareCallback callback) {
        if (qqHandler == null) {
            return 2;
        } else {
            qqHandler.setCallback(callback);
            // With the same shifted names, the caller's title, summary, page URL and image URL
            // arrive here in the order QqShareHelper.shareWebpage expects.
            return qqHandler.shareWebpage(activity, imageUrl, title, summary, url);
        }
    }

    private int shareQzoneUrl(Activity activity, String imageUrl, ShareCallback callback)
            throws Exception {
        if (qzoneHandler == null || TextUtils.isEmpty(imageUrl)) {
            return 2;
        } else {
            // Qzone sets the callback both on this helper and on its handler.
            setCallback(callback);
            qzoneHandler.setCallback(callback);
            return qzoneHandler.shareImage(activity, imageUrl);
        }
    }

    private int shareQzone(Activity activity, String imageUrl, String title, String summary,
                           String url, ShareCallback callback) {
        if (qzoneHandler == null) {
            return 2;
        } else {
            qzoneHandler.setCallback(callback);
            return qzoneHandler.shareWebpage(activity, imageUrl, title, summary, url);
        }
    }

    private int shareWeiboUrl(Activity activity, String imageUrl, ShareCallback callback)
            throws Exception {
        // Unlike the other image paths, an empty image URL is passed on to the Weibo handler
        // rather than turned into 2 here.
        if (weiboHandler == null) {
            return 2;
        } else {
            setCallback(callback);
            return weiboHandler.shareImage(activity, imageUrl);
        }
    }

    private int shareWeibo(Activity activity, String imageUrl, String title, String summary,
                           String url, ShareCallback callback) {
        if (weiboHandler == null) {
            return 2;
        } else {
            setCallback(callback);
            return weiboHandler.shareWebpage(activity, title, title, summary, url);
        }
    }

    /**
     * Created lazily once per process and used by every helper and by QqShareHelper to post SDK
     * calls onto the main looper.
     */
    private static Handler mainHandler;
    private static Object handlerLock = new Object();

    public static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (handlerLock) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    public void share(final Activity activity, SharePlatform sharePlatform, String imageUrl,
                      ShareCallback cb) {
        // The wrapper is built only for a live activity that implements ShareLoadingView;
        // otherwise, or when showing the loading view throws, cb is used as it is.
        ShareCallback callback = null;
        try {
            if (null != activity && !activity.isFinishing() && activity instanceof ShareLoadingView) {
                ((ShareLoadingView)activity).showShareLoading();
                final ShareCallback shareCallback = cb;
                callback = new ShareCallback() {
                    // Each wrapped outcome first hides the loading view and clears this helper's
                    // callback, then forwards the same event to the caller's callback if one was
                    // given.
                    @Override
                    public void onSuccess() {
                        ((ShareLoadingView)activity).cancelShareLoading();
                        ShareHelper.this.setCallback(null);
                        if (shareCallback != null) {
                            shareCallback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure() {
                        ((ShareLoadingView)activity).cancelShareLoading();
                        ShareHelper.this.setCallback(null);
                        if (shareCallback != null) {
                            shareCallback.onFailure();
                        }
                    }

                    @Override
                    public void onCancel() {
                        ((ShareLoadingView)activity).cancelShareLoading();
                        ShareHelper.this.setCallback(null);
                        if (shareCallback != null) {
                            shareCallback.onCancel();
                        }
                    }

                    @Override
                    public void onError(String hint) {
                        ((ShareLoadingView)activity).cancelShareLoading();
                        ShareHelper.this.setCallback(null);
                        if (shareCallback != null) {
                            shareCallback.onError(hint);
                        }
                    }
                };
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // realCb is what the handlers receive and what gets the code mapping below, so the loading
        // view is hidden on immediate failures too.
        ShareCallback realCb = null != callback ? callback : cb;
        int code = 0;
        try {
            // A null sharePlatform throws here and ends in onFailure through the catch;
            // WXMINIPROGRAM has no image branch, so code stays 0 and nothing is reported from this
            // method.
            if (sharePlatform.equals(SharePlatform.QQ)) {
                code = shareQqUrl(activity, imageUrl, realCb);
            } else if (sharePlatform.equals(SharePlatform.QZONE)) {
                code = shareQzoneUrl(activity, imageUrl, realCb);
            } else if (sharePlatform.equals(SharePlatform.SINA)) {
                code = shareWeiboUrl(activity, imageUrl, realCb);
            } else if (sharePlatform.equals(SharePlatform.WXSESSION)) {
                code = shareWxSessionUrl(activity, imageUrl, realCb);
            } else if (sharePlatform.equals(SharePlatform.WXTIMELINE)) {
                code = shareWxTimelineUrl(activity, imageUrl, realCb);
            }
            // 1 maps to the platform's install hint (onError) and any other non-zero code to onFailure, so a
            // failure is reported exactly once on this path.
            if (code != 0 && realCb != null) {
                if (code == 1) {
                    realCb.onError(sharePlatform.getInstallHint());
                } else {
                    realCb.onFailure();
                }
            }

        } catch (Exception e) {
            // Any exception from a handler becomes one onFailure, which also hides the loading
            // view when the wrapper is in use.
            e.printStackTrace();
            if (realCb != null) {
                realCb.onFailure();
            }
        }
    }

    public void share(final Activity activity, SharePlatform sharePlatform, String title,
                      String summary, String wpUrl, String imageUrl, ShareCallback cb) {

        // Chains with no separate Weibo image and, through the next overload, no mini program.
        share(activity, sharePlatform, title, summary, wpUrl, null, imageUrl, cb);
    }

    public void share(final Activity activity, SharePlatform sharePlatform, String title,
                      String summary, String wpUrl, String weiBoImageUrl, String imageUrl,
                      ShareCallback cb) {

        share(activity, sharePlatform, title, summary, wpUrl, weiBoImageUrl, imageUrl, null, cb);
    }

    public void share(final Activity activity, SharePlatform sharePlatform, String title,
                      String summary, String wpUrl, String weiBoImageUrl, String imageUrl,
                      ShareInfoEntity.WXMiniProgram miniProgram, ShareCallback cb) {
        ShareCallback callback = null;
        try {
            if (null != activity && !activity.isFinishing() && activity instanceof ShareLoadingView) {
                ((ShareLoadingView)activity).showShareLoading();
                final ShareCallback shareCallback = cb;
                callback = new ShareCallback() {
                    @Override
                    public void onSuccess() {
                        ((ShareLoadingView)activity).cancelShareLoading();
                        ShareHelper.this.setCallback(null);
                        if (shareCallback != null) {
                            shareCallback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure() {
                        ((ShareLoadingView)activity).cancelShareLoading();
                        ShareHelper.this.setCallback(null);
                        if (shareCallback != null) {
                            shareCallback.onFailure();
                        }
                    }

                    @Override
                    public void onCancel() {
                        ((ShareLoadingView)activity).cancelShareLoading();
                        ShareHelper.this.setCallback(null);
                        if (shareCallback != null) {
                            shareCallback.onCancel();
                        }
                    }

                    @Override
                    public void onError(String hint) {
                        ((ShareLoadingView)activity).cancelShareLoading();
                        ShareHelper.this.setCallback(null);
                        if (shareCallback != null) {
                            shareCallback.onError(hint);
                        }
                    }
                };
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ShareCallback realCb = null != callback ? callback : cb;
        int code = 0;
        try {
            // The call arguments here fill the shifted parameter names of the private share
            // methods; the values still reach the handlers as title, summary, page URL and image
            // URL.
            if (sharePlatform.equals(SharePlatform.QQ)) {
                code = shareQq(activity, title, summary, wpUrl, imageUrl, realCb);
            } else if (sharePlatform.equals(SharePlatform.QZONE)) {
                code = shareQzone(activity, title, summary, wpUrl, imageUrl, realCb);
            } else if (sharePlatform.equals(SharePlatform.SINA)) {
                // Weibo prefers its own image when it is non-empty; for example, weiBoImageUrl ""
                // with imageUrl "a.png" sends "a.png".
                boolean isExsit = !TextUtils.isEmpty(weiBoImageUrl);
                String url = isExsit ? weiBoImageUrl : imageUrl;
                code = shareWeibo(activity, title, summary, wpUrl, url, realCb);
            } else if (sharePlatform.equals(SharePlatform.WXSESSION)) {
                code = shareWxSession(activity, title, summary, wpUrl, imageUrl, realCb);
            } else if (sharePlatform.equals(SharePlatform.WXMINIPROGRAM)) {
                // Without mini program data this becomes an ordinary session webpage share; with
                // it, a non-empty cover URL replaces imageUrl.
                if (miniProgram != null) {
                    code = shareWxMiniProgram(activity, title, summary, wpUrl,
                            !TextUtils.isEmpty(miniProgram.getCoverUrl()) ? miniProgram.getCoverUrl() : imageUrl,
                            miniProgram, realCb);
                } else {
                    code = shareWxSession(activity, title, summary, wpUrl, imageUrl, realCb);
                }
            } else if (sharePlatform.equals(SharePlatform.WXTIMELINE)) {
                code = shareWxTimeline(activity, title, summary, wpUrl, imageUrl, realCb);
            }

            if (code != 0 && realCb != null) {
                if (code == 1) {
                    realCb.onError(sharePlatform.getInstallHint());
                } else {
                    realCb.onFailure();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (realCb != null) {
                realCb.onFailure();
            }
        }
    }

    /**
     * All three keys must be present and non-empty; a missing key makes getString throw, and that
     * exception is swallowed, so nothing is stored and the caller is not told.
     */
    public static void saveQqAuth(JSONObject response, Activity activity) {
        try {
            String token = response.getString("access_token");
            String expires = response.getString("expires_in");
            String openId = response.getString("openid");

            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                // The token goes to the Tencent instance from the application component, not to
                // this helper's own tencent field, which is why the method can be static.
                Tencent tencent = JcnBizApplication.getInstance().initComponent(activity)
                        .getTencent();

                if (tencent != null) {
                    tencent.setAccessToken(token, expires);
                    tencent.setOpenId(openId);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The numeric codes run from 1 to 6, and a round trip through toCode and fromCode gives back
     * each constant, for example QZONE to 4 and back to QZONE.
     */
    public enum SharePlatform {

        WXSESSION, WXTIMELINE, QZONE, QQ, SINA, WXMINIPROGRAM;

        /**
         * Any code outside 1 to 6, such as 0 or 9, falls back to WXSESSION.
         */
        public static SharePlatform fromCode(int shareTp) {
            if (shareTp == 1) {
                return WXSESSION;
            }
            if (shareTp == 2) {
                return WXTIMELINE;
            }
            if (shareTp == 3) {
                return QQ;
            }
            if (shareTp == 4) {
                return QZONE;
            }
            if (shareTp == 5) {
                return SINA;
            }
            if (shareTp == 6) {
                return WXMINIPROGRAM;
            }
            return WXSESSION;
        }

        public static int toCode(SharePlatform sharePlatform) {
            // A null platform maps to 1, the same code as WXSESSION.
            if (sharePlatform == null) {
                return 1;
            }
            if (WXSESSION == sharePlatform) {
                return 1;
            }
            if (WXTIMELINE == sharePlatform) {
                return 2;
            }
            if (QQ == sharePlatform) {
                return 3;
            }
            if (QZONE == sharePlatform) {
                return 4;
            }
            if (SINA == sharePlatform) {
                return 5;
            }
            if (WXMINIPROGRAM == sharePlatform) {
                return 6;
            }
            return 1;
        }

        /**
         * The three groups cover all six constants, so the empty string is returned only for a
         * constant added later without a hint; share sends this text through onError when a
         * handler returns 1.
         */
        public String getInstallHint() {
            if (equals(SINA)) {
                return ActivityUtils.getString(JcnBizApplication.getInstance(),
                        ResourceIds.StringIds.please_install_weibo);
            }
            if (equals(WXSESSION) || equals(WXMINIPROGRAM) || equals(WXTIMELINE)) {
                return ActivityUtils.getString(JcnBizApplication.getInstance(),
                        ResourceIds.StringIds.please_install_wechat);
            }
            if (equals(QZONE) || equals(QQ)) {
                return ActivityUtils.getString(JcnBizApplication.getInstance(),
                        ResourceIds.StringIds.please_install_qq);
            }
            return "";
        }
    }

}
