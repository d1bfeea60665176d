/*
 * Turns download progress broadcasts into calls on statically registered listeners. onReceive
 * ignores pause and resume actions and intents without extras, reads progress, id, package name
 * and status from the extras, and hands them to every listener in the shared static list.
 * Registration is process-wide, so a listener keeps receiving calls until it calls unRegObserver.
 */
package com.cmcm.picks.down.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.picks.down.logic.basic.DownLoadAppManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadAppReceiver extends BroadcastReceiver {

	private static final String TAG = "DownloadAppReceiver";
	/**
	 * Static and synchronized so every receiver instance and thread shares one registry;
	 * regObserver skips a listener already present, as judged by equals.
	 */
	private static List<IProgressListener> m_observerLst = Collections.synchronizedList(new ArrayList<IProgressListener>());

	public interface IProgressListener
	{
		void progressListener(int nProgress, String strPackageName, int appid, int downloadedstatus);
	}

	public static void regObserver(IProgressListener oObserver) {
		if (!m_observerLst.contains(oObserver))
			m_observerLst.add(oObserver);
	}

	public static void unRegObserver(IProgressListener oObserver) {
		if (m_observerLst.contains(oObserver))
			m_observerLst.remove(oObserver);
	}

	private void notifyProgress(int nProgress, String strPackageName, int appid, int downloadedstatus) {
		// Delivery iterates a snapshot of the synchronized list, so listeners may register or
		// unregister during delivery.
		for (IProgressListener oObserver : new ArrayList<IProgressListener>(m_observerLst)) {
			oObserver.progressListener(nProgress, strPackageName, appid, downloadedstatus);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Pause and resume actions end here; every other action is treated as a progress update.
		if (TextUtils.equals(intent.getAction(), DownLoadAppManager.DOWNLOAD_APP_PAUSE)) {
			return;
		}
		if (TextUtils.equals(intent.getAction(), "download_resume")) {
			return;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}
		int nProgress = bundle.getInt("progress");
		// A missing id stays -1 and a missing package name stays null, so listeners must accept
		// both; missing progress and status read as 0, the Bundle.getInt default.
		int appid = -1;
		if(bundle.containsKey("id")){
			appid = bundle.getInt("id");
		}

		String strPackageName = null;
		if (bundle.containsKey("pkname")) {
			strPackageName = bundle.getString("pkname");
		}
		int downloadedstatus = bundle.getInt("download_status");

		notifyProgress(nProgress, strPackageName, appid, downloadedstatus);
		Log.d("nora", "广播接收进度:" + nProgress);
	}

}
