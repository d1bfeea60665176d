package cn.j.hers.business.request;

import android.text.TextUtils;

import cn.j.guang.library.net.HostResolver;
import cn.j.guang.library.util.EncryptUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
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
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a JSON string body when one is given and falls back to GET when there is none.
 */
public class JsonBodyRequest extends JsonRequest<JSONObject> {

    private final String tag = getClass().getSimpleName();

    private Map<String, String> headers;
    private long startTime;
    private boolean resolveHost;
    private String resolvedUrl;
    private Request.Priority priority;
    private long timeoutMs;

	/**
	 * 创建一个 JsonBodyRequest.
	 *
	 * @param url
	 *            URL to fetch the JSON at
	 * @param body
	 *            A {@link JSONObject} to post and use as the body of the request
	 * @param listener
	 *            Listener to receive the JSON response
	 * @param errorListener
	 *            Error listener
	 */
	public JsonBodyRequest(String url, JSONObject body, Response.Listener<JSONObject> listener,
						   Response.ErrorListener errorListener) {
		this(url, body, null, listener, errorListener);
	}

	/**
	 * 创建一个 JsonBodyRequest.
	 *
	 * @param url
	 *            URL to fetch the JSON at
	 * @param body
	 *            A {@link JSONObject} to post and use as the body of the request.
	 *            It can be null.
	 * @param listener
	 *            Listener to receive the JSON response
	 * @param errorListener
	 *            Error listener
	 */
	public JsonBodyRequest(String url, JSONObject body, Map<String, String> headers,
						   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// A null body means GET with no body, otherwise POST with body.toString() as the payload.
		super(body == null ? Method.GET : Method.POST, url, body == null ? null
				: body.toString(), listener, errorListener);
		// The caller's headers are copied, so later additions never reach the caller's map.
		this.headers = new HashMap<String, String>();
		// -1 marks that no timeout was set; setTimeoutMs changes only this field.
		timeoutMs = -1;
		if (!ListUtils.isEmpty(headers)) {
			this.headers.putAll(headers);
		}
		this.headers.put("mi", EncryptUtils.encrypt(NetworkUtils.getDeviceInfo() + "," + NetworkUtils.getDeviceId(JcnBizApplication.getAppContext())));
		setResolveHost(ImageDownloader.isHostResolveEnabled());
	}

	/**
	 * 创建一个 JsonBodyRequest.
	 *
	 * @param url
	 *            URL to fetch the JSON at
	 * @param body
	 *            A {@link String} to post and use as the body of the request
	 * @param headers
	 *            A {@link Map} to use as request`s headers
	 * @param listener
	 *            Listener to receive the JSON response
	 * @param errorListener
	 *            Error listener
	 */
	public JsonBodyRequest(String url, Map<String, String> headers, String body,
						   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// With this overload an empty string counts as no body too and gives a GET.
		super(TextUtils.isEmpty(body) ? Method.GET : Method.POST, url, body,
				listener, errorListener);
		this.headers = new HashMap<String, String>();
		timeoutMs = -1;
		if (!ListUtils.isEmpty(headers)) {
			this.headers.putAll(headers);
		}
		this.headers.put("mi", EncryptUtils.encrypt(NetworkUtils.getDeviceInfo() + "," + NetworkUtils.getDeviceId(JcnBizApplication.getAppContext())));
		setResolveHost(ImageDownloader.isHostResolveEnabled());
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// getHeaders also resets startTime, so the timing base is the last time headers were read,
		// not the getUrl() time.
		startTime = System.currentTimeMillis();
		if (headers != null) {
			return headers;
		}
		return super.getHeaders();
	}

	/**
	 * 添加自定义头
	 *
	 * @param key the caller specify header's key
	 * @param value the caller specify header's value
	 */
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}

	public void setResolveHost(boolean resolve) {
		resolveHost = resolve;
	}

	@Override
	public Request.Priority getPriority() {
		// Falls back to NORMAL because priority is never assigned here and stays null.
		return priority != null ? priority : Request.Priority.NORMAL;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// Unlike the other requests, stats and monitoring are recorded only when host resolution
		// is on.
		if (resolveHost) {
			recordResponse(response);
		}

		try {
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			return Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	public void setTimeoutMs(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	/**
	 * @see Request#getUrl()
	 */
	@Override
	public String getUrl() {
		if (!TextUtils.isEmpty(resolvedUrl)) {
			return resolvedUrl;
		}
		String url = super.getUrl();
		if (TextUtils.isEmpty(url)) {
			return url;
		}

		// Overwritten again by getHeaders, which runs later in a send.
		startTime = System.currentTimeMillis();
		if (resolveHost) {
			String[] pair = HostResolver.getInstance().resolve(url);
			if (pair != null) {
				resolvedUrl = url.replace(pair[0], pair[1]);
				addHeader("Host", pair[0]);
			} else {
				resolvedUrl = url;
			}

			if (!resolvedUrl.contains("&app=hers") || !resolvedUrl.contains("jcnuserid")) {
				resolvedUrl = UrlSigner.appendCommonParams(resolvedUrl);
			}
		} else {
			resolvedUrl = url;
		}
		return resolvedUrl;
	}

	private void recordResponse(NetworkResponse volleyResponse) {
		if (volleyResponse != null && volleyResponse.data != null) {
			NetworkStats.record(volleyResponse);

			AppMonitor.getInstance().getNetworkMonitor().report(
					this.getUrl(), this.startTime, volleyResponse.networkTimeMs,
					volleyResponse.data.length, volleyResponse.statusCode);
		}
        // Would throw NullPointerException for a null response, but the only caller passes the
        // response it is already parsing.
        Logger.logDebug(tag, "request time:" + volleyResponse.networkTimeMs);
	}
}
