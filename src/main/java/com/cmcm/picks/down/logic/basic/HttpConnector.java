/*
 * Opens an HttpURLConnection for a URL and first sets or clears the JVM-wide proxy system
 * properties according to the current mobile network. The public method picks a path. Either no
 * proxy, when NetWorkUtil reports state 3, or proxy detection, which reads the preferred APN row
 * on older Android releases and the active network's extra info on newer ones. Every path writes
 * or removes the proxy properties before openConnection, so each call overrides whatever an
 * earlier call left.
 */
package com.cmcm.picks.down.logic.basic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.cmcm.picks.down.application.DownloadJarApplication;
import com.cmcm.picks.down.util.Base64;
import com.cmcm.picks.down.util.NetWorkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

public class HttpConnector {
	private static final String TAG = "HttpConnector";
	
	private static final String CMWAP = "cmwap";
	private static final String CTWAP = "ctwap";
	private static final String UNIWAP = "uniwap";
	private static final String THREEGWap = "3gwap";

	// apn
	private static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	/**
	 * Never reassigned here, so the non-mobile branch that clears the proxy and connects directly
	 * is not taken.
	 */
	private static boolean isMobile = true;

	/**
	 * Returns null for a null URL; otherwise delegates to the private overload, whose flag decides
	 * whether proxy detection runs at all.
	 */
	public static HttpURLConnection getHttpURLConnection(URL url) throws IOException {
		if (null == url) {
			return null;
		}
		if (isMobile) {
			if (3 == NetWorkUtil.getNetworkState(DownloadJarApplication.mContext)) {
				return getHttpURLConnection(false, url);
			}
			return getHttpURLConnection(true, url);
		} else {
			clearProxy();
			return (HttpURLConnection)url.openConnection();
		}
	}

	/**
	 * Removes the process-wide proxy properties so that a proxy set for an earlier connection does
	 * not carry over to this one.
	 */
	private static void clearProxy() {
		Properties prop = System.getProperties();
		prop.remove("proxySet");
		prop.remove("http.proxyHost");
		prop.remove("http.proxyPort");
	}

	private static void setProxy(String host, String port) {
		Properties prop = System.getProperties();
		prop.setProperty("proxySet", "true");
		prop.setProperty("http.proxyHost", host);
		prop.setProperty("http.proxyPort", port);
	}

	/**
	 * When the flag is false, or when no proxy can be found, it clears the proxy and opens a plain
	 * connection; otherwise it sets the proxy properties before opening.
	 */
	private static HttpURLConnection getHttpURLConnection(boolean isCmwap, URL url) throws IOException {
		HttpURLConnection conn = null;
		if (isCmwap) {
			// Below API 17 the proxy comes from the telephony preferred-APN provider; from API 17
			// on it is inferred from the active network's extra-info name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				String proxyAddress = null;
				// 检索APN设置
				ContentValues values = new ContentValues();
				Cursor c = null;
				try {
					c = DownloadJarApplication.mContext.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
					if (c != null) {
						int columnNum = c.getColumnCount();
						// Only the first row of the cursor is copied, with each column name mapped
						// to its string value.
						if (c.moveToFirst()) {
							for (int i = 0; i < columnNum; i++) {
								values.put(c.getColumnName(i), c.getString(i));
							}
						}
					}
				} catch (IllegalStateException ise) {
					// just skip
				} finally {
					if (c != null) {
						c.close();
					}
				}
				// 获取默认apn
				if (null != values.get("proxy")) {
					proxyAddress = (String)values.get("proxy");
				}
				if (null != proxyAddress && !"".equals(proxyAddress.trim())) {
					String user = values.get("user") == null ? "" : (String)values.get("user");
					String password = values.get("password") == null ? "" : (String)values.get("password");
					String port = values.getAsString("port");
					// A missing or blank APN port falls back to port 80.
					if (port == null || port.trim().length() <= 0) {
						port = "80";
					}
					setProxy(proxyAddress, port);
					// With a blank user and password the credential text is just ":", so a Basic
					// Proxy-Authorization header is still sent.
					String auth = Base64.encode(user + ":" + password);
					auth = "Basic " + auth;
					conn = (HttpURLConnection)url.openConnection();
					conn.setRequestProperty("Proxy-Authorization", auth);
				} else {
					clearProxy();
					conn = (HttpURLConnection)url.openConnection();
				}
			} else {
				ConnectivityManager cm = (ConnectivityManager)DownloadJarApplication.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null) {
					String extraInfo = info.getExtraInfo();
					if (extraInfo != null) {
						// The extra-info name is compared case-insensitively against the WAP APN
						// constants; two groups map to two fixed proxy hosts, and any other name
						// clears the proxy.
						if (extraInfo.equalsIgnoreCase(CMWAP) || extraInfo.equalsIgnoreCase(THREEGWap)
								|| extraInfo.equalsIgnoreCase(UNIWAP)) {
							setProxy("10.0.0.172", String.valueOf(80));
							conn = (HttpURLConnection)url.openConnection();
						} else if (extraInfo.equalsIgnoreCase(CTWAP)) {
							setProxy("10.0.0.200", String.valueOf(80));
							conn = (HttpURLConnection)url.openConnection();
						} else {
							clearProxy();
							conn = (HttpURLConnection)url.openConnection();
						}
					} else {
						clearProxy();
						conn = (HttpURLConnection)url.openConnection();
					}
				} else {
					clearProxy();
					conn = (HttpURLConnection)url.openConnection();
				}
			}
		} else {
			clearProxy();
			conn = (HttpURLConnection)url.openConnection();
		}
		return conn;
	}

}
