/*
 * Models a user's notification settings: four 0/1 push switches, the user id, and two lists of
 * per-feature switches (plugin configs and push detail configs) whose entries are FuncSetting
 * objects. Static helpers build request URLs under AppConfig.forumUrl for reading push and plugin
 * configs and for changing one switch, turning a boolean into configValue 1 or 0 to match the 0/1
 * fields.
 */
package cn.j.hers.business.model.my.setting;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;

import java.util.ArrayList;

public class NotiSetting extends BaseEntity {
    private static final long serialVersionUID = -8535510127902971088L;

    /**
     * Declared as an inner, non-static class, so each instance keeps a reference to an enclosing
     * NotiSetting and direct construction needs one.
     */
    public class FuncSetting extends BaseEntity {
        private static final long serialVersionUID = -3356000031657302285L;
        public String title;
        public String picUrl;
        public int type;
        public int value;
        public int defaultVal;

        /**
         * Only exactly 1 counts as on, so 0, 2 or -1 all read as off.
         */
        public boolean isOn() {
            return value == 1;
        }

        public void toggle() {
            // Any value other than 1 becomes 1, so toggling a stray 2 yields 1, not 0.
            value = isOn() ? 0 : 1;
        }
    }

    /**
     * 取值范围：
     * 状态 0：关闭，1：开启
     * 消息免打扰
     */
    public int pushNotDisturb;
    /** 振动 0：关闭，1：开启 */
    public int pushHasVibration;
    /** 提示音 0：关闭，1：开启 */
    public int pushHasSong;
    /** 回复 0：关闭，1：开启 */
    public int pushReply;
    public long userId;
    private ArrayList<FuncSetting> configs;

    public ArrayList<FuncSetting> getConfigs() {
        return configs;
    }

    public void setConfigs(ArrayList<FuncSetting> configs) {
        this.configs = configs;
    }

    /**
     * True for both a null list and an empty one, so callers need no separate null check.
     */
    public boolean isPluginConfigsEmpty() {
        if (configs != null && configs.size() > 0) {
            return false;
        }
        return true;
    }

    public boolean hasPushReply() {
        return pushReply == 1;
    }

    public boolean hasPushNotDisturb() {
        return pushNotDisturb == 1;
    }

    public boolean hasPushSong() {
        return pushHasSong == 1;
    }

    public boolean hasPushVibration() {
        return pushHasVibration == 1;
    }

    private ArrayList<FuncSetting> pushDetailConfigs;

    public void setPushDetailConfigs(ArrayList<FuncSetting> pushDetailConfigs) {
        this.pushDetailConfigs = pushDetailConfigs;
    }

    public ArrayList<FuncSetting> getPushDetailConfigs() {
        return pushDetailConfigs;
    }

    public boolean isPushDetailConfigsEmpty() {
        if (pushDetailConfigs != null && pushDetailConfigs.size() > 0) {
            return false;
        }
        return true;
    }

    public static String buildGetUserPushConfigUrl() {
        StringBuilder strBulder = new StringBuilder(AppConfig.forumUrl)
                .append("/api/getUserPushConfig");
        return strBulder.toString();
    }

    /**
     * pluginCode is appended verbatim with no URL encoding, so it must already be fit to sit in a
     * query string.
     */
    public static String buildGetUserPluginConfigUrl(String pluginCode) {
        StringBuilder strBulder = new StringBuilder(AppConfig.forumUrl)
                .append("/api/getUserPluginConfig").append("?pluginCode=")
                .append(pluginCode);
        return strBulder.toString();
    }

    public static String buildChangeUserPushDetailConfigUrl(long configId,
                                                            boolean isOpen) {
        // For example configId 7 with isOpen true gives forumUrl followed by
        // /api/changeUserPushDetailConfig?configId=7&configValue=1.
        StringBuilder strBulder = new StringBuilder(AppConfig.forumUrl)
                .append("/api/changeUserPushDetailConfig").append("?configId=")
                .append(configId).append("&configValue=").append(isOpen ? 1 : 0);
        return strBulder.toString();
    }

    public static String buildChangeUserConfigUrl(String configName,
                                                  boolean newState) {
        StringBuilder strBulder = new StringBuilder(AppConfig.forumUrl)
                .append("/api/changeUserConfig").append("?configName=")
                .append(configName).append("&configValue=").append(newState ? 1 : 0);
        return strBulder.toString();
    }
}
