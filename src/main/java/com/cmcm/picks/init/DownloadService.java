/*
 * Background service that runs app downloads in response to three inputs: Messenger messages from
 * bound clients, start commands, and broadcasts about connectivity and pause or resume requests.
 * Bound clients send Messages to the handler: what 3 installs an already-downloaded APK or starts
 * its download, 5 pauses and 6 resumes, with the AdInfo carried under the key "ad". Bind, unbind
 * and start are reported to PicksScheduler, which shares its running and binding state with other
 * code. The receiver is registered in onCreate and unregistered in onDestroy, and all download
 * work is handed to the DownLoadHelper singleton.
 */
package com.cmcm.picks.init;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cmcm.picks.model.AdInfo;
import com.cmcm.picks.model.PicksSwitch;
import com.cmcm.picks.down.DownLoadHelper;
import com.cmcm.picks.down.inter.DownloadMgr;
import com.cmcm.picks.down.logic.basic.DownLoadAppManager;
import com.cmcm.picks.down.util.NetWorkUtil;
import com.cmcm.utils.DebugLogger;
import com.cmcm.utils.NetworkUtils;

import java.io.File;

public class DownloadService extends Service  {
	private DownloadReceiver receiver;

	public static void startIfNeeded(Context context) {
		// The service is started only when ServiceGate.getCount returns a positive value for this
		// context.
		if (context != null && ServiceGate.getCount(context) > 0) {
			Intent intent = new Intent(context, DownloadService.class);
			context.startService(intent);
		}
	}

	/**
	 * Created while the service object is constructed on the main thread, so Messenger messages
	 * are handled on the main looper one at a time.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:// 安装已下载的apk，或开始下载
				try {
					Bundle bundle = msg.getData();
					String posId = bundle.getString("posid");
					String toast = bundle.getString("toast");
					
					final AdInfo ad = (AdInfo) bundle.getSerializable("ad");
					Context context = getApplicationContext();
					// A non-null file means the APK for this ad and position id is already
					// downloaded, so it is installed instead of fetched again.
					File file = DownLoadHelper.getInstance(context).getDownedApkFile(ad,posId);
					if(file != null)
					{
						String filePath = file.getPath();
						
						DebugLogger.log("picks_download","installapk:"+ (filePath == null ? "" : filePath));
						DownloadMgr.getInstanse(context).installApk(file, context);
					}else
					{
						//toast
						if(!TextUtils.isEmpty(toast))
						{
							DebugLogger.log("picks_download","toast:"+ toast );
							Toast.makeText(context, toast,Toast.LENGTH_SHORT).show();
						}
						DebugLogger.log("picks_download","start_down:"+ posId 
								+"," + (ad.getName() == null ? "" : ad.getName())
								+"," + (ad.getDownloadUrl() == null ? "" : ad.getDownloadUrl()));
						
						// msg.replyTo is passed on so the helper can reply to the bound client's
						// Messenger.
						DownLoadHelper.getInstance(context).down(ad,posId, true, true , msg.replyTo);
					}
					
				} catch (Exception e) {
					if (DebugLogger.enabled) {
						e.printStackTrace();
					}
				}
				break;
			case 5:
				try
				{
					AdInfo adInfo = (AdInfo) msg.getData().getSerializable("ad");
					if(adInfo!=null)
					{
						String url = adInfo.getDownloadUrl();
						if(!TextUtils.isEmpty(url))
						{
							// Downloads are keyed by URL, so an ad without a download URL is
							// ignored.
							DownLoadHelper.getInstance(DownloadService.this).pause(url);
						}
					}
				}catch(Exception e)
				{
					if (DebugLogger.enabled) {
						e.printStackTrace();
					}
				}
				break;
			case 6:
				try
				{
					AdInfo adInfo = (AdInfo) msg.getData().getSerializable("ad");
					if(adInfo!=null)
					{
						String url = adInfo.getDownloadUrl();
						if(!TextUtils.isEmpty(url))
						{
							DownLoadHelper.getInstance(DownloadService.this).resume(url);
						}
					}
				}catch(Exception e)
				{
					if (DebugLogger.enabled) {
						e.printStackTrace();
					}
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		PicksScheduler.getInstance().bind();
		// Each bind wraps the same handler in a new Messenger, so every bound client's messages go
		// to one queue.
		Messenger mMessenger = new Messenger(handler);
		return mMessenger.getBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		PicksScheduler.getInstance().unbind();
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("DownloadService", "onStartCommand");
		// The result of NetworkUtils is compared with the NetWorkUtil codes, so both must use the
		// same numbering.
		int type = NetworkUtils
				.getNetworkType(this);
		if (type != NetWorkUtil.NETWORK_TYPE_2G
				&& type != NetWorkUtil.NETWORK_TYPE_3G
				&& type != NetWorkUtil.NETWORK_TYPE_4G) {
			// Pending downloads are resumed on every start command unless the connection is one of
			// the mobile types.
			DownLoadHelper.getInstance(this).resumeAllDownLoadTask(
					true, this , true);
		}
		PicksScheduler.getInstance().setRunning(true);

		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then runs again with a null intent, which this method never reads.
		return Service.START_STICKY;// 服务关闭后会被重启
	}
	
	@Override
	public void onCreate() {
		// The receiver must exist before registerReceivers, which registers this field.
		receiver = new DownloadReceiver();
		registerReceivers();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			// Unregisters the same instance that onCreate registered.
			this.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// Both branches call resumeAllDownLoadTask and differ only in the last argument,
				// which carries whether the network is now connected.
				if (NetworkUtils.isNetworkConnected(context)) {
					DownLoadHelper.getInstance(DownloadService.this)
							.resumeAllDownLoadTask(true , context , true);
				} else {
					DownLoadHelper.getInstance(DownloadService.this)
							.resumeAllDownLoadTask(true , context , false);
				}
			} else if (DownLoadAppManager.DOWNLOAD_APP_PAUSE.equals(action)) {
				//暂停下载
				String str = intent.getStringExtra("pauseData");
				// pauseData and resumeData are passed to the same pause and resume calls the
				// handler uses with a download URL.
				if (!TextUtils.isEmpty(str)) {
					DownLoadHelper.getInstance(DownloadService.this).pause(str);
				}
			} else if ("download_resume".equals(action)) {
				//恢复下载
				String resumeData = intent.getStringExtra("resumeData");
				if (!TextUtils.isEmpty(resumeData)) {
					Log.e("DownloadReceiver", resumeData + " is resume");
					DownLoadHelper.getInstance(DownloadService.this).resume(resumeData);
				}
			}
		}
	}

	private void registerReceivers() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction(DownLoadAppManager.DOWNLOAD_APP_PAUSE);
		mFilter.addAction("download_resume");
		this.registerReceiver(receiver, mFilter);
		//开关关闭时，注册停止服务并清理下载的回调
		if(!PicksSwitch.isEnabled()){
			PicksScheduler.getInstance().registerCallback(new PicksScheduler.ScheduleCallback() {
				
				@Override
				public void onFinish() {
					// Stops the service before clearing the helper's downloads, both on the finish
					// signal from PicksScheduler.
					DownloadService.this.stopSelf();
					DownLoadHelper.getInstance(DownloadService.this).clear();
				}
			}, getApplicationContext());
		}
	}
}
