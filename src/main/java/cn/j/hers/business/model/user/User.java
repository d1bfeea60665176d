/*
 * Models a forum user, filled either through setters or from a JSON object. UserInfo accessors map
 * onto its public fields: uid onto the inherited id and state onto status. The reported flag is
 * not stored on the object but kept in CacheManager under the id as text. Static helpers build a
 * user's mention text and tag and the user-search URL.
 */
package cn.j.hers.business.model.user;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.login.CacheManager;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.util.UrlSigner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseEntity implements UserInfo {
    public static final String FORMAT_AT_TAG = "[at_user id=%s]%s[/at_user]";
    private static final long serialVersionUID = 2733558953850773407L;
    public int level;
    public String nickName;
    public String headUrl;
    public int rewardFlowerCount;
    public String description;
    public List<UserLabel> userLabels;
    public int status;
    public int admin;
    public int vestAccount;

    public User() {
    }

    /**
     * Each field is read only when its key is present, and missing keys keep their defaults.
     * getInt and getString throw JSONException when a value cannot be converted.
     */
    public User(JSONObject json) throws JSONException {
        if (json.has("level")) {
            level = json.getInt("level");
        }

        if (json.has("nickName")) {
            nickName = json.getString("nickName");
        }

        if (json.has("headUrl")) {
            headUrl = json.getString("headUrl");
        }
        if (json.has("rewardFlowerCount")) {
            rewardFlowerCount = json.getInt("rewardFlowerCount");
        }

        if (json.has("description")) {
            description = json.getString("description");
        }
        if (json.has("status")) {
            status = json.getInt("status");
        }
        // userLabels stays null unless the key is present and not JSON null. Only entries with a
        // picUrl become labels, and their title stays unset.
        if (json.has("userLabels") && !json.isNull("userLabels")) {
            userLabels = new ArrayList<UserLabel>();
            JSONArray array = json.getJSONArray("userLabels");
            for (int i = 0; i < array.length(); i++) {
                JSONObject userInfo = array.getJSONObject(i);
                if (userInfo != null && userInfo.has("picUrl")) {
                    userLabels.add(new UserLabel(userInfo.getString("picUrl")));
                }
            }
        }
    }

    @Override
    public long getUId() {
        return id;
    }

    public void setUId(long uid) {
        id = uid;
    }

    @Override
    public String getName() {
        return nickName;
    }

    public void setName(String name) {
        nickName = name;
    }

    @Override
    public String getPortrait() {
        return headUrl;
    }

    public void setPortrait(String portrait) {
        headUrl = portrait;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public int getState() {
        return status;
    }

    public void setState(int state) {
        status = state;
    }

    public int getAdmin() {
        return admin;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }

    public int getVestAccount() {
        return vestAccount;
    }

    public void setVestAccount(int vestAccount) {
        this.vestAccount = vestAccount;
    }

    @Override
    public List<UserLabel> getLables() {
        return userLabels;
    }

    public void setLabels(List<UserLabel> labels) {
        userLabels = labels;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFlowerCount() {
        return rewardFlowerCount;
    }

    public void setFlowerCount(int count) {
        rewardFlowerCount = count;
    }

    public boolean isReported() {
        // Both isReported and setReported key the cache by "" + id, so they must run on the same
        // id to refer to the same entry.
        return CacheManager.getInstance().hasStatus("" + id);
    }

    public void setReported(boolean isReported) {
        CacheManager.getInstance().saveStatus("" + id, isReported ? 1 : 0);
    }

    public boolean isSystemGag() {
        // Both -1 and -2 count as gagged; any other status, including the default 0, does not.
        return status == -1 || status == -2;// -1 和 -2 均为禁言状态
    }

    public void setSystemGag(boolean isGag) {
        // Gagging writes -2 and ungagging writes 1, so ungagging replaces any earlier status with
        // 1 rather than restoring it.
        status = isGag ? -2 : 1;
    }

    /**
     * @param nickName nickName
     */
    public static String getAtString(String nickName) {
        // A null or empty nickname becomes "DefaultNick"; "Amy" gives "@Amy " with a trailing
        // space.
        return "@" + (TextUtils.isEmpty(nickName) ? "DefaultNick" : nickName) + " ";
    }

    /***
     * @param userId   userId
     * @param nickName nickName
     */
    public static String buildAtUserTag(long userId, String nickName) {
        // User 42 with nickname "Amy" gives "[at_user id=42]Amy[/at_user]"; a null nickname is
        // written as the text "null".
        return String.format(FORMAT_AT_TAG, userId, nickName);
    }

    /**
     * 搜索用户
     *
     * @param keyword
     * @return
     */
    public static String buildUserSearchUrl(String keyword, String userSign) {
        StringBuilder sbUri = new StringBuilder(AppConfig.forumUrl);
        // The keyword is appended without URL encoding, then appendFromParam adds the user sign
        // and returns the string.
        sbUri.append("/api/userSearch?keyword=").append(keyword);
        return UrlSigner.appendFromParam(sbUri, userSign);
    }

    /**
     * 用户标签
     */
    public static class UserLabel implements Serializable {
        private static final long serialVersionUID = -7364005657456713194L;

        public String title;
        public String picUrl;

        /**
         * Only picUrl is set; title stays null.
         */
        public UserLabel(String url) {
            picUrl = url;
        }
    }

}
