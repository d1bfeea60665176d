/*
 * Reads a coin gacha prize from a response JSON object and builds the addEggCoins request URL for
 * an egg id.
 */
package cn.j.hers.business.model.post;

import cn.talrolor.hers.business.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 金币扭蛋
 */
public class GoldenEgg {

    public String coins;
    public String eggId;
    public String text;
    public String title;

    /**
     * Returns null if goldenEgg is absent, has no eggId, or lacks coins, text or title. org.json's
     * getJSONObject and getString throw JSONException on a missing key, and that exception is
     * caught and printed here. getString also turns non-string values into text.
     */
    public static GoldenEgg parseGoldenEgg(JSONObject dataObj){
        GoldenEgg ret = null;
        try {
            if(dataObj.getJSONObject("goldenEgg") == null || dataObj.getJSONObject("goldenEgg").opt("eggId") == null){
                return null;
            }
            ret = new GoldenEgg();
            ret.coins = dataObj.getJSONObject("goldenEgg").getString("coins");
            ret.eggId = dataObj.getJSONObject("goldenEgg").getString("eggId");
            ret.text = dataObj.getJSONObject("goldenEgg").getString("text");
            ret.title = dataObj.getJSONObject("goldenEgg").getString("title");
            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * eggId is appended as given, without encoding or signing.
     */
    public static String buildUrl(String eggId) {
        StringBuilder builder = new StringBuilder();
        builder.append(AppConfig.forumUrl).append("/api/addEggCoins");
        builder.append("?eggId=").append(eggId);
        return builder.toString();
    }

}
