/*
 * Serializable holder for one recommended item, with static helpers. They build the follow and
 * recommendation urls, parse a list out of a JSON response, and update the followed flag in a list
 * already shown.
 */
package cn.j.hers.business.model.stream;

import android.text.TextUtils;

import cn.j.hers.business.model.ImgEntity;
import cn.j.hers.business.model.my.UserCenterInfo;
import cn.j.hers.business.util.UrlSigner;
import cn.talrolor.hers.business.AppConfig;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A recommended group (subTypeId 1) or official account (subTypeId 2) shown in the stream and on
 * the groups tab, with whether the user follows it.
 */
public class StreamFavoriteItem implements Serializable {
    public String itemId;
    public String title;
    public String reason;
    public String schemaUri;
    public String identityUrl;
    public ImgEntity img;
    public int subTypeId;
    public long showAt;
    public boolean attentioned;
    public boolean recommended;

    /**
     * Follows the group, type 1 of the attention endpoint.
     */
    public static String buildAttentionOnUrl(StreamFavoriteItem item, String from) {
        // Reads item.itemId, so item must not be null.
        return UserCenterInfo.buldAttentionOnUrl(item.itemId, 1, from);
    }

    public static String buildGetRecomendGroupInStreamUrl(int count, int kind, String from) {
        StringBuilder sb = new StringBuilder(AppConfig.forumUrl);
        // For example, count 5 and kind 2 give forumUrl +
        // "/api/getRecommendGroupInStream?count=5&kind=2" before the from parameter is added.
        sb.append("/api/getRecommendGroupInStream?count=").append(count).append("&kind=").append(kind);
        return UrlSigner.appendFromParam(sb, from);
    }

    /**
     * Reads the "recommenditemList" array of a response; empty when it is missing.
     */
    public static ArrayList<StreamFavoriteItem> getArrayByJson(JsonObject root) {
        ArrayList<StreamFavoriteItem> items = new ArrayList<StreamFavoriteItem>();
        // A missing key and a value that is not an array both give an empty list, never null.
        if (root == null || !root.has("recommenditemList") || !root.get("recommenditemList").isJsonArray()) {
            return items;
        }
        JsonArray array = root.getAsJsonArray("recommenditemList");
        Gson gson = new Gson();
        for (int i = 0; i < array.size(); i++) {
            // Each element is read on its own. A JSON null element becomes a null entry, and a
            // malformed element makes Gson throw out of the whole call.
            items.add(gson.fromJson(array.get(i), StreamFavoriteItem.class));
        }
        return items;
    }

    /**
     * Marks the item with id targetId as followed (changedType 1) or not (0).
     */
    public static void changeAttentionStatus(List<StreamFavoriteItem> list, int changedType, String targetId) {
        // Negative types, a null list and an empty id leave the list untouched.
        if (list == null || TextUtils.isEmpty(targetId) || changedType < 0) {
            return;
        }
        for (StreamFavoriteItem item : list) {
            if (item != null && targetId.equals(item.itemId)) {
                // Every item with that id is updated, not only the first, and any type other than
                // 1 sets the flag to false.
                item.attentioned = changedType == 1;
            }
        }
    }
}
