/*
 * Posts form parameters through Volley's getParams and parses the response as an org.json
 * JSONObject for the listener. The URL is used as given, with no host rewriting, and the encrypted
 * "mi" header is added at construction. getHeaders stamps startTime when Volley builds the
 * request, and parseNetworkResponse reports stats through recordResponse before parsing.
 */
package cn.j.hers.business.request;

import cn.j.guang.library.util.EncryptUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.stats.NetworkStats;
import cn.j.monitor.AppMonitor;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParamsRequest extends Request<JSONObject> {

	private final String tag = getClass().getSimpleName();
	private long timeoutMs;
	private Response.Listener<JSONObject> listener;
	private Map<String, String> headers;
	private Map<String, String> params;
	private long startTime;

	public JsonParamsRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener,
							 Response.ErrorListener errorListener) {
		this(url, params, null, listener, errorListener);
	}

	public JsonParamsRequest(String url, Map<String, String> params, Map<String, String> headers,
							 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		// A supplied header map is kept by reference and gets "mi" written into it; null becomes a
		// new HashMap.
		this.headers = headers;
		this.listener = listener;
		this.params = params;
		timeoutMs = -1;
		if (this.headers == null) {
			this.headers = new HashMap<String, String>();
		}
		this.headers.put("mi", EncryptUtils.encrypt(NetworkUtils.getDeviceInfo() + "," + NetworkUtils.getDeviceId(JcnBizApplication.getAppContext())));
		// Retrying on connection errors follows the same flag that other request types use for
		// host resolution.
		setShouldRetryConnectionErrors(ImageDownloader.isHostResolveEnabled());
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// Marks the start each time headers are read, so the reported duration counts from the
		// latest header build.
		startTime = System.currentTimeMillis();
		if (headers != null) {
			return headers;
		}
		return super.getHeaders();
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		// Volley form-encodes this map into the POST body; a null or empty map yields no body.
		return params;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		recordResponse(response);
		try {
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// The listener is called without a null check, so it must be non-null.
		listener.onResponse(response);
	}

	public void setTimeoutMs(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	/**
	 * Reports the unmodified URL, the start time from getHeaders, network time, body length and
	 * status when a body exists.
	 */
	public void recordResponse(NetworkResponse volleyResponse) {
		if (volleyResponse != null && volleyResponse.data != null) {
			NetworkStats.record(volleyResponse);

			AppMonitor.getInstance().getNetworkMonitor().report(
					this.getUrl(), this.startTime, volleyResponse.networkTimeMs,
					volleyResponse.data.length, volleyResponse.statusCode);
		}
        Logger.logDebug(tag, "request time:" + volleyResponse.networkTimeMs);
	}
}
