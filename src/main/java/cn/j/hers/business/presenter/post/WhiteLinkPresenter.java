/*
 * Fetches and caches a link whitelist, and fetches a list of tips, both from AppConfig.forumUrl
 * endpoints. Results go to whichever of TipView or WhiteLinkView the instance was built with. The
 * whitelist arrives encrypted, and it is stored in preferences still encrypted under
 * key_link_whitelist. Both loadCachedWhiteLink and requestWhiteLink decrypt it through
 * CipherHelper before parseWhiteLink. Every view callback is null-checked because each constructor
 * sets only one of the two views.
 */
package cn.j.hers.business.presenter.post;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.obrovel.business.service.CipherHelper;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.model.my.setting.WhiteLinkEntity;
import cn.j.hers.business.model.post.TipEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.presenter.post.view.TipView;
import cn.j.hers.business.presenter.post.view.WhiteLinkView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

public class WhiteLinkPresenter {
    /**
     * The constructor chosen sets only one of these fields; the other stays null for the object's
     * life.
     */
    private TipView tipView;
    private WhiteLinkView linkView;

    public WhiteLinkPresenter(TipView tipView) {
        this.tipView = tipView;
    }

    public WhiteLinkPresenter(WhiteLinkView linkView) {
        this.linkView = linkView;
    }

    /**
     * 先从本地取白名单
     */
    public static WhiteLinkEntity loadCachedWhiteLink() {
        // Reads the encrypted string saved by requestWhiteLink, with an empty default when none is
        // stored, and decrypts it. The method returns null whenever parseWhiteLink finds no usable
        // JSON.
        String json = PrefUtils.getPref("key_link_whitelist", "");
        json = CipherHelper.getInstance().decrypt(json);
        return parseWhiteLink(json);
    }

    /**
     * Returns null for null or empty input and for any Gson failure, so callers and showWhiteLink
     * may receive null instead of an exception.
     */
    private static WhiteLinkEntity parseWhiteLink(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return new Gson().fromJson(json, WhiteLinkEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void requestWhiteLink() {
        String url = AppConfig.forumUrl + "/api/postLinkWhiteListV2";
        HttpClient.getString(url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                handleResponse((String) response);

            }

            public void handleResponse(final String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // optString yields an empty string when whiteLinkInfo is absent. Double quotes
                    // are stripped before decryption, so a value like "\"abc\"" becomes abc.
                    String key = obj.optString("whiteLinkInfo").replace("\"", "");
                    Logger.logVerbose("decode  before", key);
                    String json = CipherHelper.getInstance().decrypt(key);
                    Logger.logVerbose("decode  after", json);

                    // 存储到本地
                    PrefUtils.putPref("key_link_whitelist", key);

                    // The still-encrypted key has already been saved by this point, even when this
                    // instance holds only a TipView.
                    if (linkView != null) {
                        WhiteLinkEntity entity = parseWhiteLink(json);
                        linkView.showWhiteLink(entity);
                    }
                } catch (Exception e) {
                    // Any exception from the try block ends here. If the JSONObject parse itself
                    // failed, nothing was saved to preferences.
                    e.printStackTrace();
                    if (linkView != null) {
                        linkView.showWhiteLinkError(-1, "error");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (linkView != null) {
                    linkView.showWhiteLinkError(-1, "error");
                }
            }
        }, this);
    }

    public void loadTips() {
        String url = AppConfig.forumUrl + "/api/getTips";
        // Asks the tips endpoint for 20 entries through a hand-built query string.
        url = url + "?num=20";

        HttpClient.getString(url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleResponse((String) response);

            }

            public void handleResponse(final String response) {
                // A null or empty body is reported with code 1, the same code every failure path
                // in this method uses.
                if (TextUtils.isEmpty(response)) {
                    if (tipView != null) {
                        tipView.showTipError(1, "error");
                    }
                    return;
                }
                JsonParser parser = new JsonParser();
                JsonElement ele;
                try {
                    ele = parser.parse(response);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    if (tipView != null) {
                        tipView.showTipError(1, "error");
                    }
                    return;
                }
                // Only a JSON array is accepted; JSON null, an object carrying an error field, or
                // any other non-array shape goes to showTipError.
                if (ele.isJsonNull() || (ele.isJsonObject() && ((JsonObject) ele).has("error"))
                        || !ele.isJsonArray()) {
                    if (tipView != null) {
                        tipView.showTipError(1, "error");
                    }
                    return;
                }

                try {
                    // The TypeToken keeps the element type so Gson builds a List of TipEntity. A
                    // shape mismatch throws JsonSyntaxException and is reported like the other
                    // failures.
                    List<TipEntity> tips = new Gson().fromJson(ele, (new TypeToken<List<TipEntity>>() {
                    }).getType());
                    if (tipView != null) {
                        tipView.showTips(tips);
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    if (tipView != null) {
                        tipView.showTipError(1, "error");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network and HTTP failures use the same code 1 as the parse failures above.
                if (tipView != null) {
                    tipView.showTipError(1, "error");
                }
            }
        }, this);
    }
}
