/*
 * Builds stats URLs and sends them without handling any reply. Most methods append query
 * parameters to the forum stats endpoint or the mobile API method endpoint and pass the URL to
 * sendRequest, a GET whose success and error listeners do nothing. sendClick, sendMenuClick and
 * recordShare instead POST with a null JSON body. Parameter values are added without URL encoding,
 * and several methods read the stored member id under the "Member-miei" key as uid. Share channels
 * are mapped to names by getShareChannelName.
 */
package cn.obrovel.business.service;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.network.HttpClient;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.ActionFrom;
import cn.j.hers.business.model.RecordClickEntity;
import cn.j.hers.business.model.common.SchemeInfoEntity;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.model.stream.HomeListSnsItemEntity;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 统计请求工具类
 */
public class StatsRecorder {

    public static void recordClick(RecordClickEntity entity) {
        if (entity == null) {
            return;
        }
        String format = String.format("%s%s?action=%s&typeId=%s&subTypeId=%s&itemId=%s&showTemplate=%s&rate=%s" +
                        "&userId=%s&actionFrom=%s",
                AppConfig.forumUrl, "/api/commonStats", entity.action, entity.typeId, entity.subTypeId,
                entity.itemId, entity.showTemplate, entity.rate, entity.userId, entity.actionFrom);
        StringBuilder sb = new StringBuilder(format);
        // The from parameter is added by UrlSigner.appendFromParam, whose return value is the URL
        // sent.
        format = UrlSigner.appendFromParam(sb, entity.from);
        sendRequest(JcnBizApplication.getAppContext(), format);
    }

    public static void recordLinkClick(Context ctx, int topLike, String target, String articleId, String refid) {
        if (ctx == null) return;
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/commonStats");
        sb.append("?action=").append("linkclick");
        sb.append("&typeId=").append(topLike);
        sb.append("&itemId=").append(articleId);
        sb.append("&groupId=").append(refid);
        sb.append("&target=").append(UrlSigner.formatTarget(target));
        // subTypeId classifies the target host: 1 for the first host check, 2 for the second, 3
        // for any other target.
        sb.append("&subTypeId=");
        if (UrlSigner.isJcnHost(target)) {
            sb.append("1");
        } else if (UrlSigner.isAlibabaHost(target)) {
            sb.append("2");
        } else {
            sb.append("3");
        }
        String url = UrlSigner.appendFromParam(sb, "post");
        sendRequest(ctx, url);
    }

    /**
     * 创建点击URL
     */
    public static String buildClickUrl(String id, String templateId, ActionFrom from) {
        // Returns null when either id is missing, which sendClick treats as nothing to send; from
        // must be non-null because toString is called on it.
        if (id == null || templateId == null) {
            return null;
        }
        // id goes into typeId and templateId into itemId.
        return String.format("%s%s&action=%s&typeId=%s&itemId=%s&uid=%s&actionFrom=%s",
                AppConfig.mobileApiUrl, "/?method=commonStats", "click", id, templateId,
                PrefUtils.get("Member-miei", ""), from.toString());
    }

    /**
     * 发送点击
     */
    public static void sendClick(String id, String shilu_btn, ActionFrom from) {
        String request = buildClickUrl(id, shilu_btn, from);
        if (TextUtils.isEmpty(request))
            return;

        Context context = JcnBizApplication.getAppContext();
        // Posts with a null body; the whole payload is in the query string.
        HttpClient.postJson(request, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, context);

    }

    public static void sendMenuClick(String action, String stepType, String typeId, String itemi, String from, ActionFrom af) {
        // stepType is sent as menuId and from as flag; af must be non-null.
        String request = String.format("%s%s&action=%s&menuId=%s&typeId=%s&itemId=%s&flag=%s&uid=%s&actionFrom=%s",
                AppConfig.mobileApiUrl, "/?method=commonStats", action, stepType, typeId, itemi, from, PrefUtils.get("Member-miei", ""), af.toString());

        Context context = JcnBizApplication.getAppContext();
        HttpClient.postJson(request, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, context);

    }

    /**
     * 分享记录
     */
    public static void recordShare(ShareInfoEntity entity, boolean isJCoin, int shareType) {
        if (entity == null) {
            return;
        }

        String jCoinUrl = "";
        // Only the isJCoin branch adds mid with the application's current URL; both then get the
        // channel name.
        if (isJCoin) {
            jCoinUrl = String.format("%s%s&action=share&typeId=%s&itemId=%s&uid=%s&actionFrom=%s&mid=%s",
                    AppConfig.mobileApiUrl, "/?method=commonStats", entity.typeId, entity.itemId, PrefUtils.get("Member-miei", ""), entity.getActionFrom(), JcnBizApplication.currentUrl);
        } else {
            jCoinUrl = String.format("%s%s&action=share&typeId=%s&itemId=%s&uid=%s&actionFrom=%s",
                    AppConfig.mobileApiUrl, "/?method=commonStats", entity.typeId, entity.itemId, PrefUtils.get("Member-miei", ""), entity.getActionFrom());
        }

        // An unknown share type adds an empty value, giving "&t=".
        jCoinUrl += "&t=" + getShareChannelName(shareType);

        Logger.logDebug("recordShare", jCoinUrl);

        Context context = JcnBizApplication.getAppContext();
        HttpClient.postJson(jCoinUrl, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, context);

    }

    /**
     * 创建用户手机设备环境统计URL
     *
     * @param netState net state
     */
    private static String buildEnvironmentUrl(String userId, final String netState) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/environmentRecord");
        sb.append("?userId=").append(userId);
        sb.append("&net=").append(netState);
        sb.append("&brand=").append(ScreenUtils.getBrand());
        sb.append("&model=").append(ScreenUtils.getModel());
        sb.append("&sysver=").append("android_".concat(ScreenUtils.getOsVersion()));
        //app版本
        sb.append("&v=").append(ScreenUtils.getAppVersionName());
        sb.append("&app=hers");
        sb.append("&jcnuserid=").append(PrefUtils.get("Member-jcnuserid", ""));
        sb.append("&jcnappid=").append(PrefUtils.get("Member-miei", ""));
        sb.append("&longitude=").append(PrefUtils.get("Location_Longitude", ""));
        sb.append("&latitude=").append(PrefUtils.get("Location_Latitude", ""));
        sb.append("&local_ip=").append(NetworkUtils.getLocalIpAddress());
        // Every space is removed from the whole URL, e.g. a model "Pixel 7" is sent as "Pixel7".
        return sb.toString().replaceAll(" ", "");//去掉空格
    }

    public static void recordEnvironment(final String netState, Context ctx) {
        String userId = UserSession.getUserId();
        // Nothing is sent without a logged-in user id.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        String url = buildEnvironmentUrl(userId, netState);
        sendRequest(ctx, url);
    }

    public static void recordPushClick(Context ctx, String pushUrl, ActionFrom actionFrom) {
        String url = buildPushClickUrl(pushUrl, actionFrom);
        if (TextUtils.isEmpty(url)) return;
        sendRequest(ctx, url);
    }

    public static String buildPushClickUrl(String pushUrl, ActionFrom actionFrom) {
        if (TextUtils.isEmpty(pushUrl)) return null;

        int start = pushUrl.indexOf(":");
        if (start == -1) {
            return null;
        }
        String scheme = pushUrl.substring(0, start);
        SchemeInfoEntity en = UrlSigner.parseScheme(scheme, pushUrl);
        if (en == null || TextUtils.isEmpty(en.requestUri)) return null;

        String itemType = UrlSigner.getParamValue(en.requestUri, "pushType");
        String itemId = UrlSigner.getParamValue(en.requestUri, "pushId");
        // Both pushType and pushId must be present in the parsed request URI, else null and no
        // request.
        if (TextUtils.isEmpty(itemType) || TextUtils.isEmpty(itemId)) return null;

        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/commonStats");
        sb.append("?action=").append("pushclick");
        sb.append("&typeId=").append(itemType);
        sb.append("&itemId=").append(itemId);
        sb.append("&uid=").append(PrefUtils.get("Member-miei", ""));
        sb.append("&actionFrom=").append(actionFrom.toString());

        return sb.toString();
    }

    public static void recordShareEvent(@NonNull Context ctx, @NonNull ShareInfoEntity entity, @NonNull int channel) {
        // Delegates with the action fixed to "share".
        recordShareStatWithType(ctx, "share", entity, channel);
    }

    public static void recordShareStat(@NonNull Context ctx, @NonNull String action, @NonNull ShareInfoEntity entity, @NonNull int channel) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/commonStats");
        sb.append("?action=").append(action);
        // typeId is a fixed value here; recordShareStatWithType takes it from the entity and also
        // adds userId.
        sb.append("&typeId=-10010");
        sb.append("&subTypeId=").append(entity.typeId);
        sb.append("&uid=").append(PrefUtils.get("Member-miei", ""));
        sb.append("&from=").append(entity.from);
        sb.append("&target=").append(getShareChannelName(channel));
        sb.append("&itemId=").append(entity.itemId);

        sendRequest(ctx, sb.toString());
    }

    public static void recordShareStatWithType(@NonNull Context ctx, @NonNull String action, @NonNull ShareInfoEntity entity, @NonNull int channel) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/commonStats");
        sb.append("?action=").append(action);
        sb.append("&typeId=").append(entity.getRecordTypeIdWithType());
        sb.append("&subTypeId=").append(entity.typeId);
        sb.append("&uid=").append(PrefUtils.get("Member-miei", ""));
        sb.append("&from=").append(entity.from);
        sb.append("&target=").append(getShareChannelName(channel));
        sb.append("&itemId=").append(entity.itemId);
        sb.append("&userId=").append(entity.userId);

        sendRequest(ctx, sb.toString());
    }

    public static void recordEvent(Context ctx, String eventName, long duration, long triggerTime, long
            networkTime, long cpuTime, String typeId, String itemId) {

    }

    public static void recordStats(Context ctx, String action, String typeId, String subTypeId,
                                   String itemId, String from) {
        // Nothing is sent when typeId or itemId is empty; the other values may be null and appear
        // as "null".
        if (TextUtils.isEmpty(typeId) || TextUtils.isEmpty(itemId))
            return;

        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/commonStats");
        sb.append("?action=").append(action);
        sb.append("&typeId=").append(typeId);
        sb.append("&subTypeId=").append(subTypeId);
        sb.append("&itemId=").append(itemId);
        sb.append("&from=").append(from);

        sendRequest(ctx, sb.toString());
    }

    public static void recordStatsMap(@NonNull Context context, Map<String, String> mustParams) {
        // A null or empty map sends nothing.
        if (mustParams == null || mustParams.size() <= 0) {
            return ;
        }
        Set<Map.Entry<String, String>> set = mustParams.entrySet();

        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        sb.append("/api/commonStats");
        sb.append("?");
        int index = 0;
        // Entries are joined in the map's iteration order, with "&" before every entry after the
        // first, e.g. {a=1, b=2} gives "?a=1&b=2".
        for (Map.Entry<String, String> entry : set) {
            if (index==0) {
                sb.append(entry.getKey()+"="+entry.getValue());
            } else {
                sb.append("&"+entry.getKey()+"="+entry.getValue());
            }
            index++;
        }
        sendRequest(context, sb.toString());
    }


    public static String getShareChannelName(int shareType) {
        String shareTypeString = "";
        // Types 1 to 5 map to channel names; any other returns "".
        switch (shareType) {
            case 1:
                shareTypeString = "Friend";
                break;
            case 2:
                shareTypeString = "Circle";
                break;
            case 3: //QQ
                shareTypeString = "QQ";
                break;
            case 4: //qzone
                shareTypeString = "Qzone";
                break;
            case 5: //weibo
                shareTypeString = "Weibo";
                break;
            default:
                break;
        }
        return shareTypeString;
    }

    public static void sendRequest(@NonNull Context ctx, @NonNull String url) {
        Logger.logInfo("request", url);
        // Fire and forget: both listeners ignore the outcome.
        HttpClient.getString(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, ctx);

    }

    public static void recordItemClick(Context context, String matchContent, String itemId, ActionFrom from) {

        // Nothing is sent when matchContent or itemId is empty; matchContent is used as the path
        // and query after the API base, unchanged.
        if (TextUtils.isEmpty(matchContent) || TextUtils.isEmpty(itemId))
            return;


        String url = AppConfig.mobileApiUrl + "/" + matchContent + "&uid=" + PrefUtils.get("Member-miei", "") + "&itemID="
                + itemId + "&actionFrom=" + from.toString();
        sendRequest(context, url);
    }

    public static void recordLogClick(Context ctx, String click_log) {
        // The URL comes from HomeListSnsItemEntity and is sent as given.
        String url = HomeListSnsItemEntity.buildLogClickUrl(click_log);
        sendRequest(ctx, url);
    }
}
