/*
 * Routes an incoming deep link to a screen. onCreate reads the scheme and data string of the
 * launching intent and parses them with getIntentUri into a SchemeInfoEntity. It then picks a
 * target activity by requestHost and copies link parameters into extras. Most branches fall
 * through to a shared tail that attaches the parsed entity, the source info and the notification
 * flag, starts the target and finishes. Branches that act on their own (entrance menus, downloads,
 * mini programs, plugins) return early. pendingEntity and pendingFound carry a matched menu entry
 * from onCreate to onActivityResult, which redirects it again after a successful result.
 */
package cn.j.guang.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.plugin.PluginLoadingActivity;
import cn.j.guang.ui.activity.cosplay.ARGuideActivity;
import cn.j.guang.ui.activity.cosplay.ARListActivity;
import cn.j.guang.ui.activity.cosplay.CosMainActivity;
import cn.j.guang.ui.activity.cosplay.CosThemeListActivity;
import cn.j.guang.ui.activity.cosplay.DressingMenuActivity;
import cn.j.guang.ui.activity.cosplay.DressingThemeActivity;
import cn.j.guang.ui.activity.cosplay.MMCameraActivity;
import cn.j.guang.ui.activity.cosplay.MagicHomeActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumGuideActivity;
import cn.j.guang.ui.activity.cosplay.MakeAlbumHomeActivity;
import cn.j.guang.ui.activity.cosplay.TikTokDetailActivity;
import cn.j.guang.ui.activity.cosplay.TikTokListActivity;
import cn.j.guang.ui.activity.favorite.FavoritePostsActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.jalrevik.guang.ui.activity.main.ProxyMainActivity;
import cn.j.guang.ui.activity.market.DetailActivity;
import cn.j.guang.ui.activity.market.GoTaobaoActivity;
import cn.j.guang.ui.activity.market.TimelineListActivity;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.TouTiaoGameActivity;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.j.guang.ui.activity.post.LivePlayerActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.network.DownloadBuilder;
import cn.j.hers.business.util.PermissionUtils;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.cos.DressingMenuEntity;
import cn.j.hers.business.model.cos.MenuDetailEntity;
import cn.j.hers.business.model.my.MenuBaseEntity;
import cn.j.hers.business.model.my.MenuPluginCommonEntity;
import cn.j.hers.business.model.my.MenuPluginListEntity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;

/**
 * Lives only long enough to dispatch. Every path through onCreate ends in finish: called directly,
 * called after startActivity, or called from the outer catch when a parse or lookup throws.
 */
public class SchemeActivity extends BaseActivity {
    /**
     * Set true once the my_entrance branch matches a cached menu entry by code. It is reset to
     * false at the start of that branch, so a match from an earlier call cannot block the fallback
     * plugin entity.
     */
    private boolean pendingFound = false;
    /**
     * The matched menu entry, kept so onActivityResult can call redirectPendingEntity again. It
     * stays null on every other branch, and then that redirect does nothing.
     */
    private Object pendingEntity;

    /**
     * Reads the tifattentioned int extra from the launching intent. It returns 0 both when there
     * is no intent and when the extra is absent, so list_post and user_activity always forward a
     * defined value.
     */
    private int getAttentionFlag() {
        Intent intent = getIntent();
        if (intent == null) {
            return 0;
        }
        return intent.getIntExtra("tifattentioned", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the try block, so anything it throws is not caught by the dispatch handler
        // below.
        fromNotiIntent();
        try {
            // Created before dispatch so a branch can add its own entries, as list_fav_post does
            // with favid, its and sortDesc. The shared tail then attaches it under the tb extra.
            Bundle bundle = new Bundle();
            String sheme = getIntent().getScheme();
            String data = getIntent().getDataString();
            // A link without a scheme or a data string has nothing to route, so the activity
            // closes without starting anything.
            if (TextUtils.isEmpty(sheme) || TextUtils.isEmpty(data)) {
                finish();
                return;
            }
            // requestHost of the parsed entity picks the branch below. Parameters are read either
            // through getValue on the entity or with getIntentTitle on its requestUri.
            SchemeInfoEntity intentUri = getIntentUri(sheme, data);
            Intent intent = new Intent();
            // Exact host matches are tested first with equals. The later branches use endsWith, so
            // a host such as x_download still reaches the download branch. A host matched by
            // nothing falls to TimelineListActivity at the end.
            if (intentUri.requestHost.equals("detail_product")) {
                // 商品详情
                intent.setClass(getApplicationContext(), DetailActivity.class);
            } else if (intentUri.requestHost.equals("detail_mix")) {
                // 图文详情
                intent.setClass(getApplicationContext(), WebViewActivity.class);
            } else if (intentUri.requestHost.equals("dressing_list")) {
                // 装扮模块列表
                String dreType = getIntentTitle(intentUri.requestUri, "dreType");
                // dreType is compared as a string with the literal first, so a missing value
                // compares as unequal and takes the default DressingThemeActivity branch rather
                // than throwing.
                if ("3".equals(dreType)) {
                    // 游戏
                    MenuDetailEntity bean = new MenuDetailEntity();
                    bean.shareDescription = intentUri.getValue("shareDes");
                    bean.shareUrl = intentUri.getValue("shareUrl");
                    bean.shareTitle = intentUri.getValue("shareTitle");
                    bean.shareFlags = StringFormatUtils.toIntSafe(intentUri
                            .getValue("shareFlags"));

                    // Share fields are copied into the bean and then forwarded as separate extras;
                    // the bean itself is not attached in this branch.
                    intent.putExtra("shareUrl", bean.shareUrl);
                    intent.putExtra("shareTitle", bean.shareTitle);
                    intent.putExtra("shareDesc", bean.shareDescription);
                    intent.putExtra("shareFlags", bean.shareFlags);

                    DressingMenuEntity.MagicGoupInfo magicGoupInfo = new DressingMenuEntity.MagicGoupInfo(intentUri.getValue("compContent"), intentUri.getValue("compIcon"),
                            intentUri.getValue("compTitle"), intentUri.getValue("gameRule"), StringFormatUtils.toLongSafe(intentUri.getValue("id")));
                    // The id parameter feeds both id and groupId, so the two always end up equal
                    // here. kind is read separately from the kind parameter.
                    magicGoupInfo.groupId = magicGoupInfo.id;
                    magicGoupInfo.kind = StringFormatUtils.toIntSafe(intentUri.getValue("kind"));
                    intent.putExtra("gameInfo", magicGoupInfo);
                    //游戏需要传入itemId
                    intent.putExtra("itemId", intentUri.getValue("menuId"));
                    intent.setClass(getApplicationContext(), MagicHomeActivity.class);
                } else if ("4".equals(dreType)) {
                    // 拍图集
                    MenuDetailEntity bean = new MenuDetailEntity();
                    // These dreType 4 values are read with getIntentTitle on requestUri, not with
                    // getValue as in most other branches.
                    bean.preUrl = getIntentTitle(intentUri.requestUri, "preUrl");
                    bean.itemId = getIntentTitle(intentUri.requestUri, "menuId");
                    bean.lead = getIntentTitle(intentUri.requestUri, "lead");
                    bean.albumUrl = getIntentTitle(intentUri.requestUri, "albumUrl");

                    // A missing or non-numeric imageCount is caught right here, so the link still
                    // opens and imageCount keeps the bean's earlier value instead of aborting the
                    // whole dispatch.
                    try {
                        bean.imageCount = Integer.parseInt(getIntentTitle(intentUri.requestUri, "imageCount"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 没有preUrl时进入图集首页，否则进入引导页
                    if (TextUtils.isEmpty(bean.preUrl)) {
                        intent.setClass(this, MakeAlbumHomeActivity.class);
                    } else {
                        intent.setClass(this, MakeAlbumGuideActivity.class);
                    }
                    intent.putExtra("itemId", bean.itemId);
                    intent.putExtra("lead", bean.lead);
                    intent.putExtra("preUrl", bean.preUrl);
                    intent.putExtra("imageCount", bean.imageCount);
                    intent.putExtra("albumUrl", bean.albumUrl);
                } else if ("8".equals(dreType)) {
                    // Unlike dreType 3, the whole bean goes out as the bean extra, and the game
                    // info is keyed by the groupId parameter instead of id.
                    MenuDetailEntity bean = new MenuDetailEntity();
                    bean.shareTitle = intentUri.getValue("shareTitle");
                    bean.shareDescription = intentUri.getValue("shareDesc");
                    bean.shareUrl = intentUri.getValue("shareUrl");
                    bean.imgShareTitle = intentUri.getValue("shareTitle");
                    bean.imgShareDefaultText = intentUri.getValue("shareTitle");
                    bean.itemId = intentUri.getValue("menuId");
                    bean.typeId = intentUri.getValue("typeId");
                    // dreType is known to be 8 in this branch, so this parse always yields 8.
                    bean.dreType = Integer.parseInt(dreType);

                    DressingMenuEntity.MagicGoupInfo magicGoupInfo = new DressingMenuEntity.MagicGoupInfo(intentUri.getValue("compContent"), intentUri.getValue("compIcon"),
                            intentUri.getValue("compTitle"), intentUri.getValue("gameRule"), StringFormatUtils.toLongSafe(intentUri.getValue("groupId")));
                    magicGoupInfo.groupId = magicGoupInfo.id;
                    intent.setClass(getApplicationContext(), DressingThemeActivity.class);
                    intent.putExtra("bean", bean);
                    intent.putExtra("gameInfo", magicGoupInfo);
                } else if ("10".equals(dreType)) {
                    // Only groupId is forwarded for dreType 10; everything else arrives through
                    // the shared tail.
                    intent.setClass(getApplicationContext(), TikTokListActivity.class);
                    intent.putExtra("groupId", intentUri.getValue("groupId"));
                } else {
                    intent.setClass(getApplicationContext(), DressingThemeActivity.class);
                }
            } else if (intentUri.requestHost.equals("dressing_menu")) {
                // 装扮菜单
                intent.setClass(getApplicationContext(), DressingMenuActivity.class);

                // Forwards the gameInfo extra of the launching intent as received, rather than
                // building one from the link parameters.
                intent.putExtra("gameInfo", getIntent().getSerializableExtra("gameInfo"));
            } else if (intentUri.requestHost.equals("detail_dynamic")) {
                //爆料详情
                intent.setClass(getApplicationContext(), TikTokDetailActivity.class);
                intent.putExtra("", intentUri.getValue("id"));
                intent.putExtra("groupId", intentUri.getValue("groupId"));
                intent.putExtra("from_scheme", true);

            } else if (intentUri.requestHost.equals("dressing_by_category")) {
                // 三级装扮列表
                intent.setClass(getApplicationContext(), CosThemeListActivity.class);
                intent.putExtra("KEY_CATEGORY_ID", intentUri.getValue("categoryId"));
                intent.putExtra("KEY_CATEGORY_TITLE", intentUri.getValue("title"));
            } else if (intentUri.requestHost.equals("dressing_sub_tab")) {
                // 二级装扮标签
                intent.setClass(getApplicationContext(), CosMainActivity.class);
                intent.putExtra("KEY_TAB_INDEX", StringFormatUtils.toIntSafe(intentUri.getValue("subTab")));
            } else if (intentUri.requestHost.equals("list_post")) {
                // Landing events report a type code per host: forum sends 1, message 2, list_post
                // 3, non-game detail_post 4, and user_activity 5 (the last through
                // reportEventType).
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "3");
                EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "notice_landing", map);
                intent.setClass(getApplicationContext(), PostListActivity.class);
                intent.putExtra("tifattentioned", getAttentionFlag());

            } else if (intentUri.requestHost.equals("detail_post")) {
                String type = getIntentTitle(intentUri.requestUri, "type");
                // A game post needs a numeric postId. A missing or non-numeric one makes
                // Long.parseLong throw, and the outer catch then finishes without navigating.
                if ("game".equals(type)) {
                    long id = Long.parseLong(getIntentTitle(intentUri.requestUri, "postId"));
                    intent.setClass(getApplicationContext(), CompetitionPostDetialActivity.class);
                    intent.putExtra("postId", id);
                } else {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("type", "4");
                    EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "notice_landing", map);
                    intent.setClass(getApplicationContext(), PostDetailActivity.class);
                }
            } else if (intentUri.requestHost.equals("live_room")) {
                intent.setClass(getApplicationContext(), LivePlayerActivity.class);
            } else if (intentUri.requestHost.equals("message")) {
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "2");
                EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "notice_landing", map);
                intent.setClass(getApplicationContext(), ProxyMainActivity.class);
                // Both message and forum land on ProxyMainActivity; only message also sets istab
                // to false.
                intent.putExtra("istab", false);
            } else if (intentUri.requestHost.equals("forum")) {
                HashMap<String, String> map = new HashMap<>();
                map.put("type", "1");
                EventReporter.reportEventWithParams(JcnApplication.getAppContext(), "notice_landing", map);
                intent.setClass(this, ProxyMainActivity.class);
            } else if (intentUri.requestHost.equals("stream")) {
                intent.setClass(this, ProxyMainActivity.class);
            } else if (intentUri.requestHost.equals("user_activity")) {
                intent.setClass(getApplicationContext(), MyInfoCenterActivity.class);
                intent.putExtra("tifattentioned", getAttentionFlag());
                EventReporter.reportEventType(JcnApplication.getAppContext(), "notice_landing", "5");
            } else if (intentUri.requestHost.equals("my_entrance")) {
                // Reset here because this branch uses the flag to choose between a cached entry
                // and a newly built plugin entity.
                pendingFound = false;
                String code = getIntentTitle(intentUri.requestUri, "id");
                // Without an id the branch has nothing to match against, so it closes.
                if (TextUtils.isEmpty(code)) {
                    finish();
                    return;
                }
                // The cached menu JSON decides the route. An empty cache takes the else path,
                // which broadcasts instead of redirecting.
                String menuData = PrefUtils.getString("key_my_menu_data", "");
                if (!TextUtils.isEmpty(menuData)) {
                    String scheme_data = intentUri.requestUri;
                    Gson gson = new Gson();
                    // Each element is cast to MenuBaseEntity. An element of another type throws
                    // ClassCastException, and the outer catch finishes the activity. Null elements
                    // are skipped.
                    MenuPluginListEntity entity = gson.fromJson(menuData, MenuPluginListEntity.class);
                    for (Object obj : entity.convertAsList()) {
                        MenuBaseEntity base = (MenuBaseEntity) obj;
                        if (base == null) {
                            continue;
                        }
                        // Only the first entry whose code equals the link id is used. It receives
                        // the full request URI as schemeData before the redirect, and the loop
                        // stops.
                        if (code.equals(base.code)) {
                            base.schemeData = scheme_data;
                            pendingEntity = obj;
                            pendingFound = true;
                            redirectPendingEntity();
                            break;
                        }
                    }
                    if (!pendingFound) {
                        // When no cached entry matches, a new MenuPluginPluginEntity holding only
                        // the code and the URI is redirected instead. It is not stored in
                        // pendingEntity, so onActivityResult cannot retry it.
                        MenuPluginPluginEntity pluginEntity = new MenuPluginPluginEntity();
                        pluginEntity.code = code;
                        pluginEntity.schemeData = scheme_data;
                        redirectToWebWithLoginCheck(pluginEntity, request_from);
                    }
                } else {
                    Intent localIntent = new Intent();
                    // Sends the cn.j.hers.tabmy broadcast through the application context, then
                    // calls removeallFromActivityList before closing.
                    localIntent.setAction("cn.j.hers.tabmy");
                    JcnApplication.getAppContext().sendBroadcast(localIntent);
                    removeallFromActivityList();
                    finish();
                }
                finish();
                // Returning here skips the shared tail, so the startActivity at the end never runs
                // for my_entrance.
                return;
            } else if (intentUri.requestHost.equals("needLogin")) {
                intent.setClass(getApplicationContext(), MyLoginActivity.class);

            } else if (intentUri.requestHost.endsWith("download")) {
                //apk下载
                String apkUrl = getIntentTitle(intentUri.requestUri, "android");
                // The APK address is read from the android parameter, with andriod as the fallback
                // key; with neither present the activity closes.
                if (TextUtils.isEmpty(apkUrl)) {
                    apkUrl = getIntentTitle(intentUri.requestUri, "andriod");
                }
                if (TextUtils.isEmpty(apkUrl)) {
                    finish();
                    return;
                }

                // path is the file name taken from the URL and is used as both the notification
                // title and the destination name. The full URL is what gets enqueued.
                final String path = StringFormatUtils.getFileNameFromUrl(apkUrl);
                final String title = apkUrl;
                // The download starts only inside onGranted. The finish below runs right after the
                // request call and does not wait for the callback.
                PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        DownloadBuilder.getInstance(SchemeActivity.this).setShowRunningNotification(true).setTitle(path).setDestination("", path).enqueueDownload(title);
                        ToastUtils.showToast(SchemeActivity.this, "开始下载...");
                        Intent intent = new Intent();
                        intent.putExtra("download", true);
                        // Marks the result with download set to true for whichever activity
                        // started this one for a result.
                        setResult(RESULT_OK, intent);
                    }
                });
                finish();
                return;
            } else if (intentUri.requestHost.endsWith("gotaobao")) {
                //跳转到淘宝页面
                intent.setClass(getApplicationContext(), GoTaobaoActivity.class);
            } else if (intentUri.requestHost.endsWith("coin_shop")) {
                //金币商城
                intent.setClass(getApplicationContext(), WebViewActivity.class);
            } else if (intentUri.requestHost.endsWith("list_fav_post")) {
                //收藏的帖子
                intent.setClass(getApplicationContext(), FavoritePostsActivity.class);
                // folderId must parse as a long; if it is absent or non-numeric, Long.parseLong
                // throws and the outer catch closes the activity. sortDesc is put only when
                // present, so a receiver can tell an unset value from false.
                bundle.putLong("favid", Long.parseLong(intentUri.getValue("folderId")));
                bundle.putString("its", intentUri.getValue("its"));
                if (!TextUtils.isEmpty(intentUri.getValue("sortDesc"))) {
                    bundle.putBoolean("sortDesc", Boolean.parseBoolean(intentUri.getValue("sortDesc")));
                }
            } else if (intentUri.requestHost.endsWith("list_ar")) {
                //AR 列表
                intent.setClass(getApplicationContext(), ARListActivity.class);
                intent.putExtra("KEY_PARENT_ID", intentUri.getValue("parent_id"));
                intent.putExtra("KEY_TITLE", intentUri.getValue("title"));
            } else if (intentUri.requestHost.endsWith("toutiao_game_box")) {
                intent.putExtra("title", intentUri.getValue("title"));
                intent.setClass(getApplicationContext(), TouTiaoGameActivity.class);
            } else if (intentUri.requestHost.endsWith("mini_program")) {
                // 进入微信小程序
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                String userName = intentUri.getValue("userName");
                // An empty userName falls back to the fixed literal; a present one is read again
                // from the entity.
                req.userName = TextUtils.isEmpty(userName) ? "YOUR_MINI_PROGRAM_ID" : intentUri.getValue("userName"); // 填小程序原始id
                req.path = intentUri.getValue("path");  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                // Integer.valueOf throws when type is missing or not a number. In that case no
                // request is sent and the outer catch closes the activity.
                req.miniprogramType = Integer.valueOf(intentUri.getValue("type"));// 可选打开 开发版，体验版和正式版
                IWXAPI api = JcnApplication.getApp().getComponent().getWxApi();
                // The request goes through the IWXAPI taken from the application component, and
                // this activity closes without starting a screen of its own.
                api.sendReq(req);
                finish();
                return;
            } else if (intentUri.requestHost.endsWith("detail_ar")) {
                // AR 详情
                MenuDetailEntity bean = new MenuDetailEntity();
                bean.videoUrl = intentUri.getValue("videoUrl");
                bean.shareDescription = intentUri.getValue("shareTitle");
                bean.shareUrl = intentUri.getValue("shareUrl");
                bean.imgShareTitle = intentUri.getValue("shareTitle");
                bean.imgShareDefaultText = intentUri.getValue("shareTitle");
                bean.itemId = intentUri.getValue("itemId");
                bean.menuId = intentUri.getValue("menuId");
                // Built like the detail_momo game info, but videoUrl and the image share texts are
                // also forwarded as separate extras alongside the bean.
                DressingMenuEntity.MagicGoupInfo magicGoupInfo = new DressingMenuEntity.MagicGoupInfo(intentUri.getValue("compContent"), intentUri.getValue("compIcon"),
                        intentUri.getValue("compTitle"), intentUri.getValue("gameRule"), StringFormatUtils.toLongSafe(intentUri.getValue("groupId")));

                intent.setClass(getContext(), ARGuideActivity.class);
                intent.putExtra("videoUrl", bean.videoUrl);
                intent.putExtra("bean", bean);
                intent.putExtra("gameInfo", magicGoupInfo);
                intent.putExtra("imgShareTitle", bean.imgShareTitle);
                intent.putExtra("imgShareDefaultText", bean.imgShareDefaultText);
                intent.setClass(getApplicationContext(), ARGuideActivity.class);
            } else if (intentUri.requestHost.endsWith("thirdparty_apk")) {
                //第三方插件
                String pname = intentUri.getValue("packageName");
                String url = intentUri.getValue("downloadUrl");
                // A package name is required; the download URL is passed as read, even when empty.
                if (TextUtils.isEmpty(pname)) {
                    finish();
                } else {
                    // The plugin screen is started directly and the branch returns, so the shared
                    // tail is skipped.
                    Intent localIntent = new Intent(SchemeActivity.this, PluginLoadingActivity.class);
                    localIntent.putExtra("KEY_PLUGIN_URL", url);
                    localIntent.putExtra("KEY_PLUGIN_PACKAGE_NAME", pname);
                    startActivity(localIntent);
                    finish();
                }
                return;
            } else if (intentUri.requestHost.endsWith("customer")) {
                //客服
                String imService = intentUri.getValue("imService");
                intentUri.getValue("group");
                if (TextUtils.isEmpty(imService)) {
                    finish();
                } else {
                    finish();
                }
                return;
            } else if (intentUri.requestHost.endsWith("detail_momo")) {
                //相机特效
                MenuDetailEntity bean = new MenuDetailEntity();
                bean.videoUrl = intentUri.getValue("videoUrl");
                bean.shareTitle = intentUri.getValue("shareTitle");
                bean.shareDescription = intentUri.getValue("shareDesc");
                bean.shareUrl = intentUri.getValue("shareUrl");
                bean.imgShareTitle = intentUri.getValue("shareTitle");
                bean.imgShareDefaultText = intentUri.getValue("shareTitle");
                bean.itemId = intentUri.getValue("itemId");
                bean.menuId = intentUri.getValue("menuId");
                DressingMenuEntity.MagicGoupInfo magicGoupInfo = new DressingMenuEntity.MagicGoupInfo(intentUri.getValue("compContent"), intentUri.getValue("compIcon"),
                        intentUri.getValue("compTitle"), intentUri.getValue("gameRule"), StringFormatUtils.toLongSafe(intentUri.getValue("groupId")));
                // As in the dressing branches, groupId is copied from the id parsed out of the
                // groupId parameter.
                magicGoupInfo.groupId = magicGoupInfo.id;
                intent.setClass(getApplicationContext(), MMCameraActivity.class);
                intent.putExtra("bean", bean);
                intent.putExtra("gameInfo", magicGoupInfo);
            } else if (intentUri.requestHost.endsWith("sdk_ttg")) {
                // sdk_ttg links end here: the activity closes without starting anything.
                finish();
                return;
            } else {
                // Any host not matched above opens TimelineListActivity with only the shared
                // extras.
                intent.setClass(getApplicationContext(), TimelineListActivity.class);
            }
            // Every branch that reaches this point gets the same tail. The parsed entity goes out
            // twice, inside the tb bundle and as a direct scheme-intent extra. The bundle also
            // receives request_from under rsfrom.
            bundle.putSerializable("scheme-intent", intentUri);
            intent.putExtra("tb", bundle);
            intent.putExtra("scheme-intent", intentUri);
            // Relayed unchanged from the launching intent; the value is null when the extra is
            // absent.
            intent.putExtra("scheme-activity-main-url",
                    getIntent().getStringExtra("scheme-activity-main-url"));
            bundle.putString("rsfrom", request_from);
            intent.putExtra("request_from", request_from);
            intent.putExtra("sessionData", request_sessionData);
            intent.putExtra("is_from_though_noti", isFromThoughNoti());
            // The target is started before finish, so the routing screen closes as soon as the
            // next one is launched.
            startActivity(intent);
            finish();
        } catch (Exception e) {
            // Any exception from parsing, a cast or startActivity lands here. It is printed, and
            // the activity closes without launching a target.
            e.printStackTrace();
            finish();
        }

    }

    /**
     * Calls the redirectToWebWithLoginCheck overload that matches the runtime type of
     * pendingEntity, passing request_from. A null entry, or one of any other type, does nothing.
     * Both onCreate and onActivityResult go through here.
     */
    public void redirectPendingEntity() {
        if (pendingEntity instanceof MenuPluginCommonEntity) {
            redirectToWebWithLoginCheck((MenuPluginCommonEntity) pendingEntity, request_from);
        } else if (pendingEntity instanceof MenuPluginPluginEntity) {
            redirectToWebWithLoginCheck((MenuPluginPluginEntity) pendingEntity, request_from);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK for request code 3001 or 3002 retries the stored entry; any other code or
        // result skips the retry.
        if (requestCode == 3001 && resultCode == RESULT_OK) {
            redirectPendingEntity();
        }
        if (requestCode == 3002 && resultCode == RESULT_OK) {
            redirectPendingEntity();
        }
        // finish runs for every result, so the activity closes whether or not the redirect
        // happened.
        finish();
    }
}
