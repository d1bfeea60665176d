/*
 * Classifies the active connection into the NETWORK_TYPE_* codes and picks download buffer sizes
 * from it, through ConnectivityManager, WifiManager and TelephonyManager subtype constants. Two
 * static fields hold shared state: APP_NETTYPE caches the last result of initNetType, and
 * buffer_size is overwritten by both buffer-size getters. Detection errors give
 * NETWORK_TYPE_UNKNOWN, while a missing or disconnected network gives NETWORK_TYPE_NONE.
 */
package com.cmcm.picks.down.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetWorkUtil {
	public static final int NETWORK_TYPE_2G = 1;
	public static final int NETWORK_TYPE_3G = 2;
	public static final int NETWORK_TYPE_WIFI = 3;
	public static final int NETWORK_TYPE_NONE = 4;
	public static final int NETWORK_TYPE_UNKNOWN = 0;
	public static final int NETWORK_TYPE_4G = 5;//LTE

	public static final int REGIST_TYPE_APP = 0;
	public static final int REGIST_TYPE_PC_CONN = 1;

	/**
	 * Shared by both buffer-size getters and kept between calls; it stays 1024 until one of them
	 * sees an active network.
	 */
	public static int buffer_size = 1024;
	
	/**
	 * Holds NETWORK_TYPE_NONE until initNetType stores a detected type.
	 */
	public static int APP_NETTYPE = NETWORK_TYPE_NONE ;
	
	public static void initNetType(Context context) {
		int type = getNetworkState(context);
		if (type != APP_NETTYPE) {
			APP_NETTYPE = type;
		}
	}
	
	/**
	 * @desc 获取下载的缓存大小
	 */
	public static int getDownloadBufferSize(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the field is left as is, so the last computed size (or the
		// initial 1024) is returned.
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				buffer_size = 100 * 1024;
			} else if (isMobile2G(info.getSubtype())) {
				buffer_size = 5 * 1024;
			} else {
				buffer_size = 30 * 1024;
			}
		}

		return buffer_size;
	}
	
	
	
	/**
	 * @desc 获取APK下载的缓存大小
	 */
	public static int getApkDownloadBufferSize(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = manager.getActiveNetworkInfo();
		// Same branching as getDownloadBufferSize but with smaller mobile sizes, 2 KB on 2G and 5
		// KB otherwise; it writes the same shared field, so the two getters change each other's
		// fallback value.
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				buffer_size = 100 * 1024;
			} else if (isMobile2G(info.getSubtype())) {
				buffer_size = 2 * 1024;
			} else {
				buffer_size = 5 * 1024;
			}
		}

		return buffer_size;
	}

	/**
	 * @desc 获取当前的网络状态
	 */

	public static int getNetworkState(Context context) {
		if (context == null) {
			// A null context gives UNKNOWN, not NONE, matching the exception path below.
			return NETWORK_TYPE_UNKNOWN;
		}

		int state = NETWORK_TYPE_UNKNOWN;

		try {
			ConnectivityManager conn = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = conn.getActiveNetworkInfo();
			if (network != null && network.isConnected()) {
				if (network.getType() == ConnectivityManager.TYPE_WIFI) {
					// A Wi-Fi connection reported as connected still counts as NONE unless Wi-Fi
					// is enabled and has been given an address.
					if (isWiFiActive(context)) {
						state = NetWorkUtil.NETWORK_TYPE_WIFI;
					} else {
						state = NetWorkUtil.NETWORK_TYPE_NONE;
					}
				} else {
					int subType = network.getSubtype();
					if (isMobile2G(subType)) {
						state = NetWorkUtil.NETWORK_TYPE_2G;
					} else if(isMobile4G(subType)){
						state = NetWorkUtil.NETWORK_TYPE_4G;
					} else {
						// Any mobile subtype outside the 2G list and LTE, including unknown
						// subtypes, is classed as 3G.
						state = NetWorkUtil.NETWORK_TYPE_3G;
					}
				}
			} else {
				state = NetWorkUtil.NETWORK_TYPE_NONE;
			}
		} catch (Exception e) {
			return NetWorkUtil.NETWORK_TYPE_UNKNOWN;
		}

		return state;
	}

	public static boolean isWiFiActive(Context context) {
		if (context == null) {
			return false;
		}
		WifiManager mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
		int ipAddress = connectionInfo == null ? 0 : connectionInfo
				.getIpAddress();
		// A zero IP address means no address has been assigned yet, so enabled but unassociated
		// Wi-Fi returns false.
		if (mWifiManager.isWifiEnabled() && ipAddress != 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		} 
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			if (cm != null) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				return info != null && info.isAvailable() && info.isConnected();
			}
		}catch (Exception e){
			
		}

		return false;
	}

	/** 按2G处理的网络：GPRS、EDGE、UMTS、1xRTT * */
	public static boolean isMobile2G(int subType) {

		// UMTS is counted here as 2G, so UMTS connections get the 2G buffer sizes and the
		// NETWORK_TYPE_2G code.
		return subType == TelephonyManager.NETWORK_TYPE_GPRS
				|| subType == TelephonyManager.NETWORK_TYPE_EDGE
				|| subType == TelephonyManager.NETWORK_TYPE_UMTS
				|| subType == TelephonyManager.NETWORK_TYPE_1xRTT;
	}

	
	/** 4G：LTE * */
	private static boolean isMobile4G(int subType) {

		// 13 is the value of TelephonyManager.NETWORK_TYPE_LTE.
		return subType == 13 ;
	}


}
