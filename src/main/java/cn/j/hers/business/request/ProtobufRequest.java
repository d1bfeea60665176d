/*
 * Base for POST requests whose body is the bytes returned by the message's N() and whose response
 * is decoded by a subclass in parseProtobuf. Headers are rebuilt on every call with a protobuf
 * Accept type and the encrypted "mi" header. Parsing for all instances runs under one static lock,
 * and any Exception or OutOfMemoryError raised there becomes a ParseError.
 */
package cn.j.hers.business.request;

import cn.j.guang.library.util.EncryptUtils;
import cn.j.guang.library.util.NetworkUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.network.ImageDownloader;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ProtobufRequest<T> extends Request<T> {

	/**
	 * Static, so at most one parseProtobuf runs at a time across all instances.
	 */
	private static final Object lock = new Object();
	private Response.Listener<T> listener;
	private com.google.b.a_2 message;

	public ProtobufRequest(String url, com.google.b.a_2 message,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {

		super(Method.POST, url, errorListener);
		this.message = message;
		this.listener = listener;
		setShouldRetryConnectionErrors(ImageDownloader.isHostResolveEnabled());
	}

	@Override
	public String getBodyContentType() {
		return "application/x-protobuf";
	}

	/**
	 * @see Request#getHeaders()
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {

		// Built fresh on each call, so no caller headers are kept and device info is read again
		// every time.
		Map<String, String> result = new HashMap<String, String>();
		result.put("Charset", "UTF-8");
		result.put("Accept", "application/x-protobuf");
		result.put("mi", EncryptUtils.encrypt(NetworkUtils.getDeviceInfo() + "," + NetworkUtils.getDeviceId(JcnBizApplication.getAppContext())));
		return result;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// A null message falls back to the base body, which comes from getParams.
		if (null == message) {
			return super.getBody();
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(this.message.N());
		} catch (IOException e) {
			return super.getBody();
		}
		return bos.toByteArray();
	}

	@Override
	protected void deliverResponse(T response) {
		if (null != listener) {
			listener.onResponse(response);
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse volleyResponse) {
		synchronized (lock) {
			try {
				return parseProtobuf(volleyResponse,
						HttpHeaderParser.parseCacheHeaders(volleyResponse));
			} catch (OutOfMemoryError out) {
				return Response.error(new ParseError(out));
			} catch (Exception e) {
				return Response.error(new ParseError(e));
			}
		}
	}

	abstract protected Response<T> parseProtobuf(
			NetworkResponse volleyResponse,
			Cache.Entry cacheEntry)
			throws Exception;
}
