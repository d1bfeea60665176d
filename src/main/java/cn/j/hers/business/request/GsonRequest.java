/*
 * Sends a Volley request and turns the response body into an instance of the given class with Gson
 * for the listener. Every construction adds an encrypted "mi" device header and reads the
 * host-resolve flag. The first getUrl call can rewrite the host, add a Host header and append
 * common parameters, then caches that URL with a start time. parseNetworkResponse calls
 * recordResponse first, which reads that cached URL and time to report size, status and timing
 * before the body is decoded.
 */
package cn.j.hers.business.request;

import android.text.TextUtils;

import cn.j.guang.library.net.HostResolver;
import cn.j.guang.library.util.EncryptUtils;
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
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 封装 gson
 * 
 * 
 * @param <T>
 */
public class GsonRequest<T> extends Request<T> {

    private final String tag = getClass().getSimpleName();
	private final Gson gson = new Gson();
	private final Class<T> clazz;
	private Map<String, String> headers;
	private final Response.Listener<T> listener;
	private boolean resolveHost;
	private String resolvedUrl;
	private long startTime;

	/**
	 * 构造函数
	 *
	 * @param url
	 * @param clazz 解析的类
	 * @param listener
	 * @param errorListener
	 */
	public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		this(Method.GET, url, clazz, null, listener, errorListener);
		setResolveHost(ImageDownloader.isHostResolveEnabled());
	}

	/**
	 * 构造函数
	 *
	 * @param url
	 * @param clazz 解析的类
	 * @param headers 自定义头
	 * @param listener
	 * @param errorListener
	 */
	public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
					   Response.Listener<T> listener, Response.ErrorListener errorListener) {
		this(Method.GET, url, clazz, headers, listener,
				errorListener);
		setResolveHost(ImageDownloader.isHostResolveEnabled());
	}

	/**
	 * 构造函数
	 *
	 * @param url
	 * @param clazz 解析的类
	 * @param headers 自定义头
	 * @param listener
	 * @param errorListener
	 */
	public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
					   Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.clazz = clazz;
		this.headers = headers;
		this.listener = listener;

		// A caller-supplied map is kept by reference, so "mi" and any later addHeader or Host
		// entry are written into the caller's own map; only null gets a fresh HashMap.
		if (this.headers == null) {
			this.headers = new HashMap<String, String>();
		}
		// Put after the caller's headers, so it replaces any "mi" the caller passed; the value
		// encrypts device info and device id joined by a comma.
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
		// Returns the live map, so a Host header from getUrl is present only once getUrl has run.
		if (headers != null) {
			return headers;
		} else {
			return super.getHeaders();
		}
	}

	@Override
	protected void deliverResponse(T t) {
		listener.onResponse(t);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		recordResponse(response);

        try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Logger.logInfo("url:", getUrl());
            Logger.logInfo("method:", getMethod()+"");
            Logger.logInfo("response:",json);
            Logger.logInfo("mClazz:", clazz.getCanonicalName());
			// Covers an empty body or a literal null in any letter case, e.g. "NULL", which
			// becomes a ParseError instead of a successful null result.
			if (TextUtils.isEmpty(json) || "null".equals(json.toLowerCase()))
				return Response.error(new ParseError(new Exception("json is null")));
			return Response.success(gson.fromJson(json, clazz),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		} catch (Exception e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
	}

	/**
	 * @see Request#getUrl()
	 */
	@Override
	public String getUrl() {
		// Once set, the rewritten URL is returned as is, so resolution, the Host header and
		// startTime happen only on the first call with a non-empty URL.
		if (!TextUtils.isEmpty(resolvedUrl)) {
			return resolvedUrl;
		}
		String url = super.getUrl();
		if (TextUtils.isEmpty(url)) {
			return url;
		}

		startTime = System.currentTimeMillis();
		if (resolveHost) {
			String[] pair = HostResolver.getInstance().resolve(url);
			if (pair != null) {
				// String.replace swaps every occurrence, e.g. pair {H, I} turns each H in path or
				// query into I, while the Host header keeps H.
				resolvedUrl = url.replace(pair[0], pair[1]);
				addHeader("Host", pair[0]);
			} else {
				resolvedUrl = url;
			}

			// Appends common parameters unless the URL already holds both "&app=hers" and
			// "jcnuserid"; missing either one triggers the append.
			if (!resolvedUrl.contains("&app=hers") || !resolvedUrl.contains("jcnuserid")) {
				resolvedUrl = UrlSigner.appendCommonParams(resolvedUrl);
			}
		} else {
			resolvedUrl = url;
		}
		return resolvedUrl;
	}

	/**
	 * Reports only when a body exists; getUrl here returns the cached URL, and startTime is the
	 * moment of the first getUrl call.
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
