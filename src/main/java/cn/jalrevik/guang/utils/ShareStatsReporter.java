/*
 * Sends a share statistic for a post to the forum server's commonStats endpoint and ignores both
 * the response and any error.
 */
package cn.jalrevik.guang.utils;

import cn.j.guang.AppConfig;
import cn.j.guang.JcnApplication;
import cn.j.hers.business.network.HttpClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public class ShareStatsReporter {

    public static void reportShare(String postId, String target, String typeId) {
        // Values are placed into the query as given; subTypeId and showTemplate are sent empty.
        String path = AppConfig.forumUrl + "/api/commonStats?action=share&typeId=" + typeId + "&subTypeId=&actionFrom=Post&itemId=" + postId + "&showTemplate=&target=" + target;
        String uri = cn.j.hers.business.util.UrlSigner.appendFromParam(new StringBuilder(path), "post");
        // Posted with a null body; both listeners are empty, so the caller never learns whether
        // the report arrived.
        HttpClient.postJson(uri, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, JcnApplication.getContext());
    }
}
