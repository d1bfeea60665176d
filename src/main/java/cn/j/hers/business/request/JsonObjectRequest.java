/*
 * Sends a Volley request and parses the response body with Gson's JsonParser into a JsonObject
 * tree for the listener, without binding it to a class. Construction defaults to GET, adds the
 * encrypted "mi" device header and reads the host-resolve flag. On the first getUrl call the URL
 * can be rewritten to a resolved host with a Host header and common parameters, then cached along
 * with a start time. parseNetworkResponse reports traffic through recordResponse, using that
 * cached URL and time, before parsing.
 */
package cn.j.hers.business.request;

import android.text.TextUtils;

import cn.j.guang.library.net.HostResolver;
import cn.j.guang.library.util.EncryptUtils;
import cn.j.guang.library.util.NetworkUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.stats.NetworkStats;
import cn.j.hers.business.util.UrlSigner;
import cn.j.monitor.AppMonitor;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class JsonObjectRequest extends Request<JsonObject> {

    private final String tag = getClass().getSimpleName();

    private Map<String, String> headers;
    private Response.Listener<JsonObject> listener;
    private JsonParser parser = new JsonParser();
    private boolean resolveHost;
    private String resolvedUrl;
    private long startTime;

    /**
     * Make a GET request and return a parsed object from JSON.
     *
     * @param url       URL of the request to make
     * @param listener  Listener to receive the JSON response
     * @param errorListener Error listener
     */
    public JsonObjectRequest(String url, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        // Passes null headers so the full constructor creates the map and adds "mi".
        this(Method.GET, url, null, listener, errorListener);
    }

    /**
     * Make a GET request with header and return a parsed object from JSON.
     *
     * @param url       URL of the request to make
     * @param listener  Listener to receive the JSON response
     * @param errorListener Error listener
     */
    public JsonObjectRequest(String url, Map<String, String> headers, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        this(Method.GET, url, headers, listener, errorListener);
    }

    public JsonObjectRequest(int method, String url, Map<String, String> headers, Response.Listener<JsonObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.listener = listener;

        // Null gets a new HashMap; a supplied map is used by reference, so "mi" and a later Host
        // header are added to the caller's map.
        if (this.headers == null) {
            this.headers = new HashMap<String, String>();
        }
        // Overwrites any "mi" value the caller passed; the header carries device info and device
        // id, comma-joined, after encryption.
        this.headers.put("mi", EncryptUtils.encrypt(NetworkUtils.getDeviceInfo() + "," + NetworkUtils.getDeviceId(JcnBizApplication.getAppContext())));
        setResolveHost(ImageDownloader.isHostResolveEnabled());
    }

    public void setResolveHost(boolean resolve) {
        resolveHost = resolve;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Returns the live map; the Host entry exists only once getUrl has resolved the host.
        if (headers != null) {
            return headers;
        } else {
            return super.getHeaders();
        }
    }

    @Override
    protected Response<JsonObject> parseNetworkResponse(NetworkResponse response) {
        recordResponse(response);
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Malformed text raises JsonSyntaxException and becomes a ParseError; the parsed
            // element is cast to JsonObject, so the body must be a top-level JSON object.
            return Response.success((JsonObject) parser.parse(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JsonObject response) {
        // With no listener the parsed object is dropped without error.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        super.deliverError(error);
    }

    /**
     * @see Request#getUrl()
     */
    @Override
    public String getUrl() {
        // Caches the first non-empty result, so resolution, the Host header and startTime happen
        // at most once per request.
        if (!TextUtils.isEmpty(resolvedUrl)) {
            return resolvedUrl;
        }
        String url = super.getUrl();
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        startTime = System.currentTimeMillis();
        if (resolveHost) {
            // pair[0] is the name put in the Host header and pair[1] the text that replaces it;
            // replace swaps every occurrence in the URL, path and query included.
            String[] pair = HostResolver.getInstance().resolve(url);
            if (pair != null) {
                resolvedUrl = url.replace(pair[0], pair[1]);
                addHeader("Host", pair[0]);
            } else {
                resolvedUrl = url;
            }

            // Appends common parameters unless both "&app=hers" and "jcnuserid" are already
            // present.
            if (!resolvedUrl.contains("&app=hers") || !resolvedUrl.contains("jcnuserid")) {
                resolvedUrl = UrlSigner.appendCommonParams(resolvedUrl);
            }
        } else {
            resolvedUrl = url;
        }
        return resolvedUrl;
    }

    /**
     * Skipped when the response or its body is null; the reported URL is the cached rewritten one,
     * and the start time is that of the first getUrl call.
     */
    private void recordResponse(NetworkResponse volleyResponse) {
        if (volleyResponse != null && volleyResponse.data != null) {
            NetworkStats.record(volleyResponse);

            AppMonitor.getInstance().getNetworkMonitor().report(
                    this.getUrl(), this.startTime, volleyResponse.networkTimeMs,
                    volleyResponse.data.length, volleyResponse.statusCode);
        }
    }
}
