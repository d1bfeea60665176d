/*
 * Describes a pushed or pulled notice: how it is shown, when and where it may appear, and the
 * optional custom layout content with its expiry. The static helpers build forum request URLs, and
 * the broadcast URL adds a simpleConfig list taken from ConfigManager plus the md5s of the ad
 * configurations.
 */
package cn.j.hers.business.model;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.hers.business.model.common.SimpleConfig;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 拉取详情实体类
 */
public class PullEntity extends BaseEntity {

    private static final long serialVersionUID = -5837353079515389107L;

    /**
     * 内部通知栏类型
     */
    public static final int CUEWAY_TYPE_INNERNOTIFY = 5;

    public int cueWay;      // int 1为极光推送，2本地推送，3 后台轮询推送,4 应用内显示，5自定义布局
    public String openType; // String 跳转判断类型
    public String openUrl;  // String 跳转链接
    public String openTitle; // String 跳转链接标题
    public int sysType;     // int 0全部,1 a,2 i
    public int showScope;     // int 0启动页，1首页，2全部页面
    public long stayTime;   // long 打开软件多久后显示, 单位毫秒

    /**
     * When this is 1, showContent carries the custom layout.
     */
    public int showStye;    // int 1   0为系统默认样式，1为自定义样式:showContent数据结构
    public PullShowContent showContent;
    public PullShowCondition showCondition;  //显示条件

    public static class PullShowContent implements Serializable {
        private static final long serialVersionUID = 6691471078214398391L;

        public int height_pct;
        public int weight_pct;
        public String content_url;//String url或者 content_html 中选一个吧
        public String content_html;//String

        public List<String> userTags; // 用户标签

        public long expire_seconds; // 0为不过期
        public long pull_timemillis; // 拉取时间
        public String text; // 底部按钮文本描述
        public String head_url;    // 按钮图片 url
        public String nick_name; //按钮文本
        public int level;    //配合等级型提醒控制


        /**
         * A layout is usable only when both percentages are positive and at least one of the URL
         * or the HTML is set.
         */
        public boolean isValid() {
            return height_pct > 0 && weight_pct > 0 && (!TextUtils.isEmpty(content_url) || !TextUtils.isEmpty(content_html));
        }

        /**
         * 构建自定义通知字符串
         */
        public String getInnerNotifyString() throws JSONException {
            // Only the layout sizes, content and expiry go into the JSON; text, button fields,
            // userTags and level are left out.
            JSONObject innerNotifyJson = new JSONObject();
            innerNotifyJson.put("height_pct", height_pct);
            innerNotifyJson.put("weight_pct", weight_pct);
            innerNotifyJson.put("content_url", content_url);
            innerNotifyJson.put("content_html", content_html);
            innerNotifyJson.put("expire_seconds", expire_seconds);
            // The current time is written in place of the stored pull_timemillis, so expiry is
            // counted from when the string is built.
            innerNotifyJson.put("pull_timemillis", System.currentTimeMillis());
            return innerNotifyJson.toString();
        }

        //是否过期
        public boolean isExpire() {
            // A non-positive expiry, or a missing pull time, means the notice never expires.
            if (this.expire_seconds <= 0) {
                return false;
            }
            if (this.pull_timemillis <= 0) {
                return false;
            }
            // For example, with expire_seconds 60 and a pull 61000 ms ago, 61000 >= 60000, so the
            // notice has expired; at exactly 60000 ms it has also expired.
            if ((System.currentTimeMillis() - this.pull_timemillis) >= (this.expire_seconds * 1000)) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * 显示条件
     */
    public static class PullShowCondition implements Serializable {
        private static final long serialVersionUID = 6382573292900644428L;
        /**
         * String  条件判断：是否是版本比较 newVersion，显示条件为true，则比较版本好 否则比较时间newTime
         * condition 比较的值,比较的类型，如果是版本比较则对应版本，否则对应拉取的时间毫秒
         * Int     是否显示悬浮窗 1或者null显示,0不进行显示
         */
        public String condition;
        public long conditonValue;
        public int isLocalCache;

        //条件判断结构	 比较标识,1:大于，2等于，3小于(initCompare=1,conditonValue值小于0的时候代表可以得初次使用)
        public int initCompare;
    }


    /**
     * The simpleConfig list goes into the URL only when isDefaultExt is non-zero; with 0 the
     * method returns early and no md5 values are added.
     */
    public static String buildBroadcastUrl(int isDefaultExt) {
        StringBuilder builder = new StringBuilder(AppConfig.forumUrl);
        builder.append("/api/broadcastV2");
        builder.append("");
        builder.append(isDefaultExt);
        if (isDefaultExt == 0) {
            return builder.toString();
        }
        final String ANDROID_SCHEME = "ANDROID_SCHEME";
        final String SHOW_WATERMARK = "SHOW_WATER_MARK";
        final String SHARE_QRCODE = "SHARE_QRCODE";
        final String CPT_SPLASH = "cpt_splash";
        final String CPT_HOME_SCREEN = "cpt_homescreen";
        final String CPT_VIRTUAL = "cpt_virtual";
        final String SHEAR_PLATE = "SHEAR_PLATE";
        final String STEAM_AD_DOWNLOAD_NEED_DOUBLE_CHECK = "STEAM_AD_DOWNLOAD_NEED_DOUBLE_CHECK";
        final String LOGIN_GENDER_CHECK_QQ = "LOGIN_GENDER_CHECK_QQ"; // qq登录性别检测
        final String LOGIN_GENDER_CHECK_WECHAT = "LOGIN_GENDER_CHECK_WECHAT"; // 微信登录性别检测
        final String LOGIN_GENDER_CHECK_WEIBO = "LOGIN_GENDER_CHECK_WEIBO"; // 微博登录性别检测


        final String videoPostTimeLimit = "videoPostTimeLimit";//视频发布时长限制
        final String voicePostTimeLimit = "voicePostTimeLimit";
        // These stay blank unless the matching ad configuration is found below.
        String splashMd5 = "";
        String homeScreenMd5 = "";
        String virtualMd5 = "";
        String[] simpleKeys = new String[]{ANDROID_SCHEME,
                videoPostTimeLimit,
                voicePostTimeLimit,
                "",
                SHOW_WATERMARK,
                SHARE_QRCODE,
                CPT_SPLASH,
                CPT_HOME_SCREEN,
                CPT_VIRTUAL,
                SHEAR_PLATE,
                STEAM_AD_DOWNLOAD_NEED_DOUBLE_CHECK,
                LOGIN_GENDER_CHECK_QQ,
                LOGIN_GENDER_CHECK_WECHAT,
                LOGIN_GENDER_CHECK_WEIBO};
        // Each key becomes either the config's own request parameters or "key:" when no config is
        // stored, and entries are separated by commas, e.g. "A-params,videoPostTimeLimit:,...".
        builder.append("&simpleConfig=");
        for (int i = 0, size = simpleKeys.length; i < size; i++) {
            String key = simpleKeys[i];
            SimpleConfig config = ConfigManager.getInstance().getConfig(key);
            if (config != null) {
                builder.append(config.buildReqParams());
                // 记录广告配置的md5，拼接到请求末尾
                if (key.equals(CPT_SPLASH)) {
                    splashMd5 = config.md5;
                } else if (key.equals(CPT_HOME_SCREEN)) {
                    homeScreenMd5 = config.md5;
                } else if (key.equals(CPT_VIRTUAL)) {
                    virtualMd5 = config.md5;
                }
            } else {
                builder.append(key).append(":");
            }

            // No comma follows the last key, so the list has no trailing separator.
            if (i < size - 1) {
                builder.append(",");
            }
        }
        // The three md5 values are appended at the end in the order splash, home screen, virtual.
        return builder.append("")
                .append(splashMd5)
                .append("&cptHomeScreenMd5=")
                .append(homeScreenMd5)
                .append("")
                .append(virtualMd5).toString();
    }

    /**
     * Uses the same format as the loop in buildBroadcastUrl but tracks no md5s and adds no
     * parameter name, so the caller must append the prefix first.
     */
    public static void addSimpleConfigParam(StringBuilder sb, String[] simpleConfigKeys) {
        for (int i = 0, size = simpleConfigKeys.length; i < size; i++) {
            String key = simpleConfigKeys[i];
            SimpleConfig config = ConfigManager.getInstance().getConfig(key);
            if (config != null) {
                sb.append(config.buildReqParams());
            } else {
                sb.append(key).append(":");
            }

            if (i < size - 1) {
                sb.append(",");
            }
        }
    }


    /**
     * String.format puts redirect in exactly as it is passed, so the caller must supply it already
     * in the form a query value needs; the user id comes from the current session.
     */
    public static String buidAutoLoginUrl(String redirect) {
        return String.format("%s%s?schemeHead=jcnhers&noGesture=1&noBack=1&redirect=%s&userid=%s",
                AppConfig.forumUrl, "/api/duiBaAutoLoginV2", redirect, UserSession.getUserId());
    }

}
