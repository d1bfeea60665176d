/*
 * Key/value configuration entry whose md5 acts as its version fingerprint. handleUpdate parses a
 * Gson array into entries and skips invalid ones and those whose md5 matches the copy
 * ConfigManager holds. It stores the rest, then applies side effects for a few keys: the watermark
 * preference, a license refresh or an ad update. Two helpers split the value into schemes and
 * format the key:md5 request parameter.
 */
package cn.j.hers.business.model.common;

import android.text.TextUtils;

import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.login.ConfigManager;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.util.SenseLicenseUpdater;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class SimpleConfig implements Serializable {
    private static final long serialVersionUID = 174632103990129066L;

    public static final String SIMPLE_CONFIG_TYPE_NAME_SCHEME = "ANDROID_SCHEME";
    public static final String SIMPLE_CONFIG_TYPE_NAME_HOMESCREEN = "cpt_homescreen";
    public static final String SIMPLE_CONFIG_TYPE_NAME_SPLASH = "cpt_splash";
    public static final String SIMPLE_CONFIG_TYPE_NAME_VIRTUAL = "cpt_virtual";
    public static final String SIMPLE_CONFIG_TYPE_NAME_SHEAR_PLATE = "SHEAR_PLATE";
    public static final String SIMPLE_CONFIG_TYPE_NAME_SHOW_WATER_MARK = "SHOW_WATER_MARK";
    public static final String SIMPLE_CONFIG_TYPE_NAME_SENSEME_106 = "K1";
    public static final String SIMPLE_CONFIG_TYPE_NAME_VOICEPOSTTIMELIMIT = "voicePostTimeLimit";
    public static final String SIMPLE_CONFIG_TYPE_NAME_VIDEOPOSTTIMELIMIT = "videoPostTimeLimit";
    public static final String SIMPLE_CONFIG_TYPE_NAME_SHARE_QRCODE = "SHARE_QRCODE";

    public static final String LOGIN_GENDER_CHECK_WECHAT = "LOGIN_GENDER_CHECK_WECHAT";
    public static final String LOGIN_GENDER_CHECK_QQ = "LOGIN_GENDER_CHECK_QQ";
    public static final String LOGIN_GENDER_CHECK_WEIBO = "LOGIN_GENDER_CHECK_WEIBO";
    public static final String STEAM_AD_DOWNLOAD_NEED_DOUBLE_CHECK = "STEAM_AD_DOWNLOAD_NEED_DOUBLE_CHECK";

    /**
     * Leaves value null, so an entry built with this constructor fails isValid until value is set.
     */
    public SimpleConfig(String key, String md5) {
        this.key = key;
        this.md5 = md5;
    }

    public String key;
    public String value;
    public String md5;

    /**
     * Splits value on commas into a new mutable list, and a null or empty value gives an empty
     * list. Example: "a,b" gives [a, b]; String.split drops trailing empty parts, so "a,b," also
     * gives two items.
     */
    public ArrayList<String> getSchemes() {
        ArrayList<String> list = new ArrayList<>();
        if(TextUtils.isEmpty(value)){
            return list;
        }
        String[] sts = value.split(",");
        if(sts.length <=0){
            return list;
        }
        Collections.addAll(list, sts);
        return list;
    }

    /**
     * Example: key K1 with md5 abc gives "K1:abc"; a null key or md5 prints as "null".
     */
    public String buildReqParams() {
        return key + ":" + md5;
    }

    public boolean isValid() {
        return  !TextUtils.isEmpty(key) && value != null && md5 != null;
    }

    /**
     * Overloads rather than overrides Object.equals, so collections and equals(Object) do not use
     * it. It compares md5 only; handleUpdate calls it only on entries that passed isValid, so
     * this.md5 is non-null there.
     */
    public boolean equals(SimpleConfig config) {
        return config != null && this.md5.equals(config.md5);
    }

    public static void handleUpdate(JsonArray configArr) {
        if (null == configArr) {
            return;
        }
        Gson gson = new Gson();
        // Gson fills the fields by name, and each element is handled on its own, so one skipped
        // entry does not stop the rest.
        for (JsonElement populance : configArr) {
            SimpleConfig config = gson.fromJson(populance, SimpleConfig.class);
            if (config != null && config.isValid()) {
                String simpleKey = config.key;
                // A missing stored config (null) or a different md5 counts as a change; an
                // identical md5 skips both the store and the side effects.
                if (!config.equals(ConfigManager.getInstance().getConfig(simpleKey))) {
                    // 更新简单配置信息
                    ConfigManager.getInstance().put(simpleKey, config, populance.toString());
                    if (SIMPLE_CONFIG_TYPE_NAME_SHOW_WATER_MARK.equals(simpleKey)) {// 水印
                        try {
                            // value must parse as an int. Otherwise the preference is left
                            // unchanged and the stack trace printed, while the entry itself has
                            // already been stored.
                            PrefUtils.put("setting_watermark_on", Integer.parseInt(config.value));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else if (SimpleConfig.SIMPLE_CONFIG_TYPE_NAME_SENSEME_106.equals(simpleKey)) {
                        SenseLicenseUpdater.updateLicense();
                    } else if (SIMPLE_CONFIG_TYPE_NAME_SPLASH.equals(simpleKey) || SIMPLE_CONFIG_TYPE_NAME_HOMESCREEN.equals(simpleKey)
                            || SIMPLE_CONFIG_TYPE_NAME_VIRTUAL.equals(simpleKey)) {// 广告
                        // All three ad keys share one handler, which receives the whole entry.
                        AdManager.getInstance().updateCptAd(config);
                    }
                }
            }
        }
    }
}
