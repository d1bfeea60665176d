/*
 * Collects the outcome of one app download, its network type and its duration, then resets for the
 * next download. Callers set the app id and start time, call SetResult with one of the DL_ result
 * codes when the download ends, and then call DoErrorReport. DoErrorReport builds a per-app report
 * key and clears every field back to its initial value. The network type is read through
 * ConnectivityManager, using the context held by DownLoadApplication.
 */
package com.cmcm.picks.down.logic.basic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cmcm.picks.down.env.DownLoadApplication;

import java.util.HashMap;

public class DownloadResultReport {

	private int mAppID = 0;
	/**
	 * -1 means no result has been recorded; the DL_ codes start at 0 for success.
	 */
	private int mResult = -1;
	private int mNetType = 0;
	private int mUseTime = 0;
	private long mStartTime = 0;
	/**
	 * Always true in this class, so only a zero app id takes the early-return path in
	 * DoErrorReport.
	 */
	private boolean reportswitch = true;

	private static final String ERROR_REPORT_KEY = "downloadresult";

	public static final int DL_RESULT_SUCC = 0;
	public static final int DL_ERROR_NO_NETWORK = 1;
	public static final int DL_ERROR_DOWNLOAD_TASK_DELETED = 2;
	public static final int DL_ERROR_DOWNLOAD_TASK_PAUSED = 3;
	public static final int DL_ERROR_HTTP_CONNECT_ERROR = 4;
	public static final int DL_ERROR_HTTP_RESPONSE_CODE_ERROR = 5;
	public static final int DL_ERROR_FILE_DIR_NOT_EXIST = 6;
	public static final int DL_ERROR_APK_FILE_OPEN_FAILED = 7;
	public static final int DL_ERROR_FILE_TOTAL_LENGTH_ERROR = 8;
	public static final int DL_ERROR_CONTENT_NOT_APK = 9;
	public static final int DL_ERROR_PROGRESS_MORETHAN_100 = 10;
	public static final int DL_ERROR_FILE_DIR_DELETED_DOWNING = 11;

	public static final int DL_ERROR_CONTENT_IS_NULL = 12;
	public static final int DL_ERROR_SDCARD_SIZE_LOW = 13;
	public static final int DL_ERROR_OTHER_IO_EXCEPTION = 14;
	public static final int DL_ERROR_OTHER_DOWNLOAD_EXCEPTION = 15;
	public static final int DL_ERROR_DOWNLOAD_INFO_ERROR = 16;
	public static final int DL_ERROR_DOWNLOAD_URL_EMPTY = 17;
	public static final int DL_ERROR_NO_NETWORK_DOWNING = 18;

	/**
	 * Also samples the network type and computes the whole seconds elapsed since the start time; a
	 * start 125,400 ms ago gives 125. With no start time set, the previous duration stays, and
	 * with no context, the network type stays unchanged.
	 */
	public void SetResult(int result) {
		mResult = result;

		Context context = DownLoadApplication.getInstance().getContext();
		if (context != null) {
			mNetType = getNetworkType(context);
		}

		if (0 != mStartTime) {
			mUseTime = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
		}
	}

	public void SetStartTime(long time) {

		mStartTime = time;
	}

	public void SetAppID(int id) {
		mAppID = id;
	}

	public void DoErrorReport() {

		// An app id of 0 means no download was recorded; the fields are reset just as they are
		// after a report.
		if (!reportswitch || mAppID == 0) {
			// 这种情况认为没有下载
			mAppID = 0;
			mStartTime = 0;
			mUseTime = 0;
			mNetType = 0;
			mResult = -1;
			return;
		}

		// The key is the fixed prefix followed by the id, so app id 42 yields "downloadresult42".
		String reportUrl = ERROR_REPORT_KEY + mAppID;
		HashMap<String, String> errerMap = new HashMap<String, String>();

		// 清除
		mAppID = 0;
		mStartTime = 0;
		mUseTime = 0;
		mNetType = 0;
		mResult = -1;
	}

	/**
	 * Codes: 1 means no usable active network, 2 mobile data connected, 3 Wi-Fi connected, and 0
	 * an active network that is neither. Mobile is checked before Wi-Fi, so with both connected
	 * the result is 2.
	 */
	private int getNetworkType(Context context) {
		int networkType = 0;
		boolean isAvailable = false;
		isAvailable = IsNetworkAvailable(context);
		if (!isAvailable) {
			networkType = 1;
			return networkType;
		}

		isAvailable = IsMobileDataNetworkAvailable(context);
		if (isAvailable) {
			networkType = 2;
			return networkType;
		}

		isAvailable = IsWifiNetworkAvailable(context);
		if (isAvailable) {
			networkType = 3;
			return networkType;
		}

		return networkType;
	}

	private boolean IsNetworkAvailable(Context context) {

		if (context == null) {
			return false;
		}
		try {
			ConnectivityManager mgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mgr == null) {
				return false;
			}
			NetworkInfo mNetworkInfo = mgr.getActiveNetworkInfo();
			if ((mNetworkInfo != null) && mNetworkInfo.isAvailable()) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private boolean IsMobileDataNetworkAvailable(Context context) {

		if (context == null) {
			return false;
		}
		try {
			ConnectivityManager mgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State state = null;
			if (mgr != null) {
				// Network type 0 is ConnectivityManager.TYPE_MOBILE; only the CONNECTED state
				// counts.
				NetworkInfo networkinfo = mgr.getNetworkInfo(0);
				if (networkinfo != null) {
					state = networkinfo.getState();
				}
			}
			if (state != null && state == NetworkInfo.State.CONNECTED) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	private boolean IsWifiNetworkAvailable(Context context) {

		if (context == null) {
			return false;
		}
		try {
			ConnectivityManager mgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mgr == null) {
				return false;
			}
			// Network type 1 is ConnectivityManager.TYPE_WIFI.
			NetworkInfo networkinfo = mgr.getNetworkInfo(1);
			if (networkinfo == null) {
				return false;
			}
			NetworkInfo.State wifiState = networkinfo.getState();
			if (wifiState == NetworkInfo.State.CONNECTED) {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

}
