/*
 * Fetches the start-up configuration from the forum server and spreads the response across
 * preferences, ad managers, the red-dot table and push tags, then loads the user's menu.
 * fetchStartConfig builds a query carrying device details and the MD5 values of stored configs,
 * then queues a JSON request. Its listener applies each section of the response in order and then
 * calls the optional UserInfoCallback. The whole response is also stored under key_lvjing_fliters,
 * which getVersionUpdate parses later for showVersionUpdate. containsTag, clearTag and saveRedTips
 * work on RedPointDao records keyed by location and id.
 */
package cn.jalrevik.guang.service;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import cn.j.guang.AppBootstrap;
import cn.j.guang.AppConfig;
import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.dialog.VersionUpdateDialog;
import cn.j.guang.ui.model.StartConfigEntity;
import cn.jalrevik.guang.app.content.PushTagManager;
import cn.jalrevik.guang.utils.AppUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.talrolor.hers.business.login.RedPointDao;
import cn.j.hers.business.database.LocationClickTable;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.model.ads.JcnSplashAd;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.request.JsonObjectRequest;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.PullEntity;
import cn.j.hers.business.model.common.SimpleConfig;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

public class RedDotManager {
    /**
     * The picture signature read from preferences; it is overwritten on each fetchStartConfig call
     * and sent as picSign.
     */
    private static String startupPicSign;

    /**
     * Runs the fetch with no callback, so the results only reach preferences and managers.
     */
    public static void load(Context context) {
        fetchStartConfig(context, null);
    }

    /*********************获取启动信息************************/
    public static void fetchStartConfig(final Context context, final UserInfoCallback callback) {
        String jcnuserid = PrefUtils.getPref("Member-jcnuserid", "");// 当前用户
        final int width = (int) ScreenUtils.getScreenWidth();
        final int height = (int) ScreenUtils.getScreenHeight();
        startupPicSign = PrefUtils.getPref("startupImagePicSignV2", "");
        String targetUrl;
        // An empty stored user id adds i=1 to the query; both branches send the Member-miei
        // preference as uid.
        if (TextUtils.isEmpty(jcnuserid)) {
            targetUrl = String
                    .format(
                            "%s%s?uid=%s&i=1&picSign=%s&width=%s&height=%s",
                            AppConfig.forumUrl,
                            "/api/startConfig",
                            PrefUtils.getPref("Member-miei", ""),
                            startupPicSign + "", width + "", height + "");
        } else {
            targetUrl = String
                    .format(
                            "%s%s?uid=%s&picSign=%s&width=%s&height=%s",
                            AppConfig.forumUrl,
                            "/api/startConfig",
                            PrefUtils.getPref("Member-miei", ""),
                            startupPicSign + "", width + "", height + "");
        }
        SimpleConfig cpt_splash = ConfigManager.getInstance().get("cpt_splash");
        // A config that is not stored sends an empty value, for example &cptSplashMd5=.
        targetUrl += "&cptSplashMd5=" + (cpt_splash == null ? "" : cpt_splash.md5);


        SimpleConfig cpt_home = ConfigManager.getInstance().get("cpt_homescreen");
        targetUrl += "&cptHomeScreenMd5=" + (cpt_home == null ? "" : cpt_home.md5);


        SimpleConfig cpt_virtual = ConfigManager.getInstance().get("cpt_virtual");
        targetUrl += "&cptVirtualMd5=" + (cpt_virtual == null ? "" : cpt_virtual.md5);

        // ccode=b is added only when AppUtils.isBaiduChannel() is true.
        if (AppUtils.isBaiduChannel()) {
            targetUrl += "&ccode=b";
        }
        targetUrl += "&verCode=" + ActivityUtils.getVersionCode(context);
        targetUrl += "&memory=" + ScreenUtils.getTotalMemory();
        targetUrl += "&cpu=" + ScreenUtils.getCpuInfoFirstValue();
        targetUrl += "&sdk=" + ScreenUtils.getSdkInt();
        // Brand and model are joined with no separator and then URL-encoded.
        targetUrl += "&brand=" + URLEncoder.encode(Build.BRAND + Build.MODEL);

        // The time is stored before the request is sent, so it is recorded even if the request
        // fails.
        PrefUtils.putPref("startConfig_time", new Date().getTime());

        StringBuilder sb = new StringBuilder(targetUrl);
        sb.append("&simpleConfigMd5=");

        String[] paramKeys = {"SHARE_QRCODE", "SHEAR_PLATE",
                "STEAM_AD_DOWNLOAD_NEED_DOUBLE_CHECK",
                "LOGIN_GENDER_CHECK_QQ", "LOGIN_GENDER_CHECK_WECHAT", "LOGIN_GENDER_CHECK_WEIBO"};

        // The six keys go to PullEntity.addSimpleConfigParam, which appends to the builder after
        // simpleConfigMd5=.
        PullEntity.addSimpleConfigParam(sb, paramKeys);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(sb.toString(), new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // A null body clears the notice preference and reports failure; nothing else is
                // updated.
                if (response == null) {
                    PrefUtils.putPref("notice_info_msg", "");
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }

                JcnSplashAd ad = JcnSplashAd.fromJson(response);

                JcnSplashAd.cacheAd(ad, true);

                // Both ad sections are optional; an absent or JSON-null value leaves AdManager
                // untouched.
                if (response.has("cptAdvert")) {
                    JsonElement cptAdvert = response.get("cptAdvert");
                    if (cptAdvert != null && !cptAdvert.isJsonNull()) {
                        AdManager.getInstance().handleConfigUpdate(cptAdvert);
                    }
                }
                if (response.has("advert")) {
                    JsonElement advert = response.get("advert");
                    if (advert != null && !advert.isJsonNull()) {
                        AdManager.getInstance().updateConfig(advert);
                    }
                }
                Logger.logWarn("StartconfigDao", "adConfig loaded.");

                if (response.has("simpleConfig")) {
                    JsonArray arr = response.getAsJsonArray("simpleConfig");
                    SimpleConfig.handleUpdate(arr);
                }

                // The notice preference is rewritten either way: with the array's JSON text, or
                // with an empty string when the key is missing or getAsJsonArray throws because
                // the value is not an array.
                if (response.has("noticeInfos")) {
                    try {
                        JsonArray jsonArray = response.getAsJsonArray("noticeInfos");
                        PrefUtils.putPref("notice_info_msg", jsonArray.toString());
                    } catch (Exception e) {
                        PrefUtils.putPref("notice_info_msg", "");
                    }
                } else {
                    PrefUtils.putPref("notice_info_msg", "");
                }

                // topItems and entryShowLogString keep their previously stored values when the key
                // is absent.
                if (response.has("topItems")) {
                    PrefUtils.putPref("key_stream_header_items", response.getAsJsonArray("topItems").toString());
                }

                if (response.has("entryShowLogString")) {
                    PrefUtils.putPref("key_stream_header_log_string", response.get("entryShowLogString").getAsString());
                }

                Gson gs = new Gson();
                // The same response is mapped onto StartConfigEntity to read the typed fields used
                // below.
                StartConfigEntity entity = gs.fromJson(response, StartConfigEntity.class);
                List<String> pushTagFilter;
                // On Xiaomi a ClassCastException reports failure and returns early. Red tips, user
                // id, the later prefs and the menu load are then all skipped.
                if (ScreenUtils.isXiaomi()) {
                    try {
                        PushTagManager.updateUserTags(entity.userTags, context);
                    } catch (ClassCastException classCastException) {

                        EventReporter.reportEventLabel(context, "app_error", "string_cast_faild");
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return;
                    }
                } else {
                    // In the other branch the filtered tags are stored as a list string;
                    // app_push_tags stays unchanged when UrlSigner.isListEmpty reports the list
                    // empty.
                    pushTagFilter = StartConfigEntity.pushTagFilter(entity.userTags);
                    if (!UrlSigner.isListEmpty(pushTagFilter)) {
                        PrefUtils.putPref("app_push_tags", pushTagFilter.toString());
                    }
                }

                // Database errors while merging red tips are caught and ignored, so the remaining
                // settings still apply.
                try {
                    saveRedTips(entity.redTipsList);
                } catch (SQLiteException e) {
                }

                // A server-assigned user id replaces the stored one only when it is non-empty; the
                // success callback later reads it back from preferences.
                if (!TextUtils.isEmpty(entity.jcnuserid)) {
                    PrefUtils.putPref("Member-jcnuserid", entity.jcnuserid);
                }
                PrefUtils.putPref("key_selectUserTags", entity.selectUserTags);
                PrefUtils.putPref("key_useUserTagFlag", entity.useUserTagFlag);
                PrefUtils.putPref("unlock_nomatter_sharesucc", entity.isClickUnlock);
                // The raw response is stored whole; getVersionUpdate re-parses it.
                PrefUtils.putPref("key_lvjing_fliters", response.toString());
                try {
                    ImageUtils.createNoMediaFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hers/startimage");
                } catch (Exception e) {
                }
                // Agreement is set to true only when httpDNS equals HTTP_DNS_ON.
                AppBootstrap.setAgreed(entity.httpDNS == StartConfigEntity.HTTP_DNS_ON);

                PrefUtils.putPref("post_type_order", gs.toJson(entity.submitPostType));
                // loadMyMenu runs after the user id has been saved above, so a launch that
                // receives a new id can fetch the menu in the same pass.
                loadMyMenu(context);

                if (callback != null) {
                    callback.onSuccess(PrefUtils.getPref("Member-jcnuserid", ""));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        }
        );
        // With caching off, each call goes to the network rather than to the Volley cache.
        jsonRequest.setShouldCache(false);
        HttpClient.enqueueRequest(jsonRequest, JcnApplication.getAppContext());
    }

    public static StartConfigEntity.VersionUpadte getVersionUpdate() {
        // Returns null when nothing is stored, when the JSON is malformed, or when the parsed
        // entity has no verUpdate.
        String jsonStr = PrefUtils.getPref("key_lvjing_fliters", "");
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        Gson gson = new Gson();
        StartConfigEntity entity;
        try {
            entity = gson.fromJson(jsonStr, StartConfigEntity.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
        return entity != null ? entity.verUpdate : null;
    }

    public static void showVersionUpdate(Context context, StartConfigEntity.VersionUpadte verUpdate) {
        // Three checks run in order: no update or NOT_UPDATE; a common update already marked with
        // value 1 for the current version code; an update already in progress. Update types other
        // than COMMON skip the second check.
        if (verUpdate == null || verUpdate.updateType == StartConfigEntity.VersionUpadte.UPDATE_TYPE_NOT_UPDATE) {
            return;
        }
        if (verUpdate.updateType == StartConfigEntity.VersionUpadte.UPDATE_TYPE_COMMON_UPDATE &&
            PrefUtils.getPref("sp_versionupdate_notice_" + ActivityUtils.getVersionCode(context), 0).intValue() == 1) {
            return;
        }
        if (PrefUtils.getPref("sp_versionupdate_notice_isupdating", false)) {
            return;
        }
        new VersionUpdateDialog(context, verUpdate).show();
    }

    public static boolean containsTag(String tag) {
        // Compares the tag with the location of each unexpired, unclicked record. A null tag
        // throws NullPointerException as soon as any record exists.
        List<LocationClickTable> findAll = RedPointDao.getInstance().findUnexpiredUnclicked();
        if (StringFormatUtils.isListEmpty(findAll)) {
            return false;
        }
        for (LocationClickTable c : findAll) {
            if (tag.equals(c.location)) {
                return true;
            }
        }
        return false;
    }


    public static void clearTag(String tag) {
        RedPointDao.getInstance().markReadByLocation(tag);
    }

    /**
     * Merges server tips in two passes. It inserts each tip whose id is not stored yet, then
     * deletes stored records that are both missing from the incoming list and already expired.
     * Existing ids are never updated. Example: stored ids 1 and 2 (2 expired) with incoming ids 1
     * and 3 inserts 3, deletes 2 and keeps 1 as it was.
     */
    public static void saveRedTips(List<LocationClickTable> redTips) {
        if (redTips == null) {
            return;
        }
        // The snapshot is taken before the inserts, so newly saved tips are never candidates for
        // deletion.
        List<LocationClickTable> initialize = RedPointDao.getInstance().findAll();
        for (LocationClickTable tips : redTips) {
            List<LocationClickTable> query = RedPointDao.getInstance().findById(tips.id);
            if (query != null && query.size() != 0) {
                Logger.logVerbose("query", "find ");
            } else {
                Logger.logVerbose("query", "query  null save to db ");
                RedPointDao.getInstance().saveRedPoint(tips);
            }
        }

        if (initialize == null) {
            return;
        }


        Logger.logVerbose("query", "local initialize size  ");

        long time = System.currentTimeMillis();

        for (LocationClickTable local : initialize) {
            boolean flag = false;
            for (LocationClickTable incomingTips : redTips) {
                if (local.id == incomingTips.id) {
                    flag = true;
                }
            }
            // A record still present in the incoming list survives even when expired; expiry is
            // compared with System.currentTimeMillis().
            if (!flag && local.expiretTime < time) {
                RedPointDao.getInstance().deleteById(local);
            }
        }
    }

    public static void loadMyMenu(final Context context) {
        String miei = PrefUtils.getPref("Member-miei", "");
        String userId = PrefUtils.getPref("Member-jcnuserid", "");
        // Both identifiers are required; without them no request is made.
        if (TextUtils.isEmpty(miei) || TextUtils.isEmpty(userId)) {
            return;
        }
        String url = String.format("%s%s", AppConfig.forumUrl, "/api/myMenu");
        HttpClient.getString(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The body is stored only when it contains the text menuLinks; other bodies and
                // errors leave the cached menu and its refresh time untouched.
                if (!TextUtils.isEmpty(response) && response.indexOf("menuLinks") != -1) {
                    PrefUtils.putPref("key_my_refresh_lasttime", DateFormatUtil.getCurrentMillis());
                    PrefUtils.putPref("key_my_menu_data", response);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, context);
    }

    /**
     * onSuccess receives the stored user id, which may be empty. onFailure covers network errors,
     * a null body and the ClassCastException from the push-tag update.
     */
    public interface UserInfoCallback {
        void onSuccess(String s);

        void onFailure();
    }

}
