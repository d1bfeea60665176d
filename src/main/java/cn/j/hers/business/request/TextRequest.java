/*
 * Issues a GET whose response StringRequest returns as a String. Unless skipResolve is set, the
 * first getUrl call swaps in a resolved host, adds a Host header, appends common parameters and
 * caches the result with a start time. parseNetworkResponse then reports stats first. With
 * skipResolve the URL is used as given and nothing is reported.
 */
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
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class TextRequest extends StringRequest {

	private final String tag = getClass().getSimpleName();
	private Map<String, String> headers;
	private boolean skipResolve;
	private String resolvedUrl;
	private long startTime;

	public TextRequest(String url,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {

		// Defaults to resolving the host.
		this(url, false, listener, errorListener);
	}

	public TextRequest(String url, boolean skipResolve,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {

		this(url, null, skipResolve, listener, errorListener);
	}

	public TextRequest(String url, Map<String, String> headers, boolean skipResolve,
			Response.Listener<String> listener, Response.ErrorListener errorListener) {

		super(Method.GET, url, listener, errorListener);
		this.skipResolve = skipResolve;
		// Caller headers are copied into a new map, so "mi" and a later Host entry never change
		// the caller's map.
		this.headers = new HashMap<String, String>();

		if (!ListUtils.isEmpty(headers)) {
			this.headers.putAll(headers);
		}
		this.headers.put("mi", EncryptUtils.encrypt(NetworkUtils.getDeviceInfo() + "," + NetworkUtils.getDeviceId(JcnBizApplication.getAppContext())));
		setShouldRetryConnectionErrors(ImageDownloader.isHostResolveEnabled());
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

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// After construction the map holds at least "mi", so the custom map is what gets returned.
		if (ListUtils.isEmpty(headers)){
			return super.getHeaders();
		}
		return headers;
	}

	@Override
	public String getUrl() {
		if (!TextUtils.isEmpty(resolvedUrl)) {
			return resolvedUrl;
		}
		String url = super.getUrl();
		if (TextUtils.isEmpty(url)) {
			return url;
		}

		// Resolution here does not consult the host-resolve setting; only skipResolve turns it
		// off.
		if (skipResolve) {
			resolvedUrl = url;
		} else {
			startTime = System.currentTimeMillis();

			String[] pair = HostResolver.getInstance().resolve(url);
			if (pair != null) {
				resolvedUrl = url.replace(pair[0], pair[1]);
				addHeader("Host", pair[0]);
			} else {
				resolvedUrl = url;
			}

			// Common parameters are appended unless both "&app=hers" and "jcnuserid" are already
			// present.
			if (!resolvedUrl.contains("&app=hers") || !resolvedUrl.contains("jcnuserid")) {
				resolvedUrl = UrlSigner.appendCommonParams(resolvedUrl);
			}
		}
		return resolvedUrl;
	}

	/**
	 * @see StringRequest#parseNetworkResponse(NetworkResponse)
	 */
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		recordResponse(response);
		return super.parseNetworkResponse(response);
	}

	private void recordResponse(NetworkResponse volleyResponse) {
		// With skipResolve no start time was taken, so nothing is reported.
		if (skipResolve)
			return;

		if (volleyResponse == null || volleyResponse.data == null) {
			return;
		}
		NetworkStats.record(volleyResponse);
		// super.getUrl() reports the URL as constructed, not the rewritten one with the resolved
		// host.
		AppMonitor.getInstance().getNetworkMonitor().report(
				super.getUrl(), this.startTime, volleyResponse.networkTimeMs,
				volleyResponse.data.length, volleyResponse.statusCode);
		Logger.logDebug(tag, "request time:" + volleyResponse.networkTimeMs);
	}

}
