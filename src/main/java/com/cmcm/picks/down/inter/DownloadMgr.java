/*
 * Connects an external download library to Android notifications and the package installer through
 * one lazily built singleton. The constructor hands init() to a background executor; init
 * registers this class's storage, notification, install and root callbacks with the library and
 * registers a package add/remove receiver. addTask records each DownloadTask in a static map keyed
 * by app ID, and the library's callbacks find it there to draw progress notifications. When a
 * download finishes, the task moves to a second static map keyed by package name, so onAdded can
 * post an open-the-app notification after installation. Until init has finished, addTask,
 * addTask(DownloadAppBean) and isApkFileExist do nothing, and uninit undoes the setup and drops
 * the singleton.
 */
package com.cmcm.picks.down.inter;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.cmcm.picks.down.application.DownloadCallBack;
import com.cmcm.picks.down.application.DownloadJarApplication;
import com.cmcm.picks.down.application.IDownloadCallback;
import com.cmcm.picks.down.application.IInstallApk;
import com.cmcm.picks.down.application.INotification;
import com.cmcm.picks.down.application.IRootAuthoerizedCallBack;
import com.cmcm.picks.down.application.IStorageLocation;
import com.cmcm.picks.down.env.AppChangeReceiver;
import com.cmcm.picks.down.logic.basic.DownLoadAppManager;
import com.cmcm.picks.down.logic.basic.DownloadProgressListener;
import com.cmcm.picks.down.logic.basic.DownloadUtil;
import com.cmcm.picks.down.logic.bean.DownloadAppBean;
import com.cmcm.picks.down.logic.bean.DownloadInfo;
import com.cmcm.picks.down.util.CommonUtils;
import com.cmcm.picks.down.util.NotificationUtil;
import com.cmcm.utils.BitmapCache;
import com.cmcm.utils.DebugLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadMgr {
	private static final String TAG = "DownloadMgr";
	private static final boolean DEBUG = false;

	/**
	 * Reset to null by uninit, so the next getInstanse call builds a new instance and runs init
	 * again.
	 */
	private static DownloadMgr sInstanse = null;
	private Context mContext = null;
	private NotificationManager mNm;

	private String path = null;

	private AppChangeReceiver mAppChangeReceiver;

	/** 任务Map */
	private static HashMap<Integer, DownloadTask> mDownloadTaskMap = new HashMap<Integer, DownloadTask>();

	/**
	 * Finished downloads waiting for installation, keyed by package name. Filled by the install
	 * callback and read by onAdded. Being static, it is shared by every instance.
	 */
	private static HashMap<String, DownloadTask> mInstallTask = new HashMap<String, DownloadTask>();
	
	/**
	 * Set only as init's last step, so tasks added while the background init is still running are
	 * dropped.
	 */
	public static boolean sIsInit = false;

	private IDownloadCallback mDownloadCallback;

	private DownloadProgressListener mDownloadProgressCallBack;
	private DownLoaderListener mDownderListener;

	/**
	 * Double-checked locking: only the first call's context is kept, and later calls ignore their
	 * argument.
	 */
	public static DownloadMgr getInstanse(Context context) {
		if (sInstanse == null) {
			synchronized (DownloadMgr.class) {
				if (sInstanse == null) {
					sInstanse = new DownloadMgr(context);
				}
			}
		}
		return sInstanse;
	}
	
	public void setDownloadProgressCallBack(
			DownloadProgressListener downloadProgressCallBack) {
		mDownloadProgressCallBack = downloadProgressCallBack;
	}

	public void setDownderListener(DownLoaderListener downderListener) {
		this.mDownderListener = downderListener;
	}

	/**
	 * Attached to every bean started through addTask. It forwards each update unchanged and also
	 * reports completion when progress reaches 100 or more.
	 */
	private DownloadProgressListener mDownloadProgressListener = new DownloadProgressListener() {
		public void onProgress(int id, int state, int progress, String pkgName) {
			if (mDownloadProgressCallBack != null) {
				mDownloadProgressCallBack.onProgress(id, state, progress, pkgName);
			}

			if (progress >= 100) {
				if (mDownderListener != null) {
					mDownderListener.downLoadComplete(pkgName);
				}
			}

		};
	};

	private IStorageLocation mIStorageLocation = new IStorageLocation() {
		@Override
		public String getCurStorageDirectory() {
			// Downloads go to a fixed subfolder of external storage, which is created when it is
			// absent.
			String strCache = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + "PICKDOWN";
			File file = new File(strCache);
			if (!file.exists()) {
				file.mkdirs();
			}

			return file.getAbsolutePath();
		}
	};

	private IInstallApk mIInstallApk = new IInstallApk() {
		// The library calls this once a file is complete. It acts only for tasks still in the
		// download map and returns false for unknown IDs.
		public boolean installApk(DownloadInfo downloadinfo) {
			synchronized (mDownloadTaskMap) {
				DownloadTask rt = mDownloadTaskMap.get(downloadinfo.getAppid());
				if (rt != null) {
					File desFile = null;
					desFile = DownloadUtil.openFile(downloadinfo, false);
					Intent i = new Intent(Intent.ACTION_VIEW);
					if (desFile != null && desFile.exists()) {
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						i.setDataAndType(getApkUri(mContext, desFile),
								"application/vnd.android.package-archive");
						// The request code is app ID plus package name length (ID 7 with "com.a.b"
						// gives 14), which keeps pending intents of different tasks apart.
						PendingIntent pd = PendingIntent.getActivity(mContext, rt.getAppID() + rt.getPkgName().length(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						NotificationCompat.Builder notify = new NotificationCompat.Builder(
								mContext);
						notify.setContentTitle(rt.getAppName())
								.setContentText("下载完成请点击安装")
								.setContentIntent(pd)
								.setSmallIcon(mContext.getApplicationInfo().icon)
								.setAutoCancel(false);
						mNm.notify(rt.getNotifyID(), notify.build());
					}

					// desFile may be null or missing here; installApk(File, Context) then returns
					// false without starting anything.
					if (rt.isIsAutoInstall()) {
						getInstanse(mContext).installApk(desFile, mContext);
					}
					// Moving the task into the install map before removing it lets onAdded still
					// find its name and notification ID.
					addInstallTaskToMap(rt.getPkgName(), rt);
					removeDownloadTaskFromMap(rt.getAppID());
					return true;
				}
			}
			return false;
		};
	};

	private IRootAuthoerizedCallBack mIRootAuthoerizedCallBack = new IRootAuthoerizedCallBack() {
		public boolean isRootAuthoerized() {
			// Root-based installation is never offered to the library.
			return false;
		}
	};

	private INotification mINotification = new INotification() {
		public void sendDownloadNotification(DownloadInfo downloadinfo) {
			synchronized (mDownloadTaskMap) {
				DownloadTask rt = mDownloadTaskMap.get(downloadinfo.getAppid());
				if (rt != null) {
					if(rt.isIsShowNotifyProcess()) {
						int progress = downloadinfo.getProgress();
						NotificationCompat.Builder notify = null;
						// The builder is cached on the task, so the pause and resume actions are
						// added only once and later updates reuse it.
						if (rt.getNotificationBuild() != null) {
							notify = rt.getNotificationBuild();
						} else {

							notify = new NotificationCompat.Builder(mContext);
							notify.setContentTitle(rt.getAppName())
									.setSmallIcon(
											mContext.getApplicationInfo().icon);

							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								DownloadAppBean appbean = new DownloadAppBean();
								appbean.setId(rt.getAppID());
								appbean.setName(rt.getAppName());
								appbean.setPkname(rt.getPkgName());
								appbean.setDownloadUrl(rt.getDownloadUrl());
								Intent iPause = new Intent();
								iPause.setAction(DownLoadAppManager.DOWNLOAD_APP_PAUSE);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
									iPause.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								}
								iPause.putExtra(
										DownLoadAppManager.DOWNLOAD_PAUSEDATA,
										rt.getPkgName());

								Intent iResume = new Intent();
								iResume.setAction("download_resume");
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
									iResume.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								}
								iResume.putExtra(
										DownLoadAppManager.DOWNLOAD_RESUMEDATA,
										rt.getPkgName());

								// Request codes appID and appID + 1 keep the pause and resume
								// broadcasts of one task distinct under FLAG_UPDATE_CURRENT.
								PendingIntent pauseIntent = PendingIntent
										.getBroadcast(mContext,
												rt.getAppID(), iPause,
												PendingIntent.FLAG_UPDATE_CURRENT);
								PendingIntent resumeIntent = PendingIntent
										.getBroadcast(mContext,
												rt.getAppID() + 1,
												iResume,
												PendingIntent.FLAG_UPDATE_CURRENT);

								notify.addAction(0,
										"暂停", pauseIntent);
								notify.addAction(0,
										"继续", resumeIntent);
							}
							rt.setNotificationBuild(notify);
						}
						// A maximum of 100 makes the library's progress a percentage bar.
						notify.setProgress(100, downloadinfo.getProgress(), false);
						mNm.notify(rt.getNotifyID(), notify.build());
						// 进度到达100时清除通知
						if (progress >= 100) {
							NotificationUtil.clearCommonNotification(mContext,
									rt.getNotifyID());
						}
					}

				}
			}
		};

		// The type argument is ignored. The notification is cleared and the task is forgotten, so
		// later callbacks for this ID find nothing.
		public void cancelDownloadNotification(int appID, int type) {
			synchronized (mDownloadTaskMap) {
				DownloadTask rt = mDownloadTaskMap.get(appID);
				if(rt != null) {
					NotificationUtil.clearCommonNotification(mContext,
							rt.getNotifyID());
					removeDownloadTaskFromMap(appID);
				}
				
			}

		};
	};

	private DownloadMgr(Context context) {
		DebugLogger.debug("picks_download", "enter DownloadMgr");
		mContext = context;
		// Setup runs off the caller's thread. Until it completes, mNm and mDownloadCallback are
		// null and sIsInit is false.
		if (!sIsInit) {
			BitmapCache.execute(new Runnable() {
				@Override
				public void run() {
					init();
				}
			});
		}

	}

	/**
	 * Synchronized together with the sIsInit check, so a direct call from startDownLoad and the
	 * background run cannot both register callbacks.
	 */
	private synchronized void init() {
		if (!sIsInit) {
			DownloadJarApplication.getInstance().onCreate(mContext);
			DownloadJarApplication.getInstance().setmRootCallBack(
					mIRootAuthoerizedCallBack);
			DownloadJarApplication.getInstance().setmNotification(
					mINotification);
			DownloadJarApplication.getInstance()
					.setmInstallApk(mIInstallApk);
			DownloadJarApplication.getInstance().setmStorageLocation(
					mIStorageLocation);

			// Lets the library download over mobile data as well as wifi.
			DownLoadAppManager.getInstance().setDownloadOnMobile(true);

			mDownloadCallback = new com.cmcm.picks.down.application.DownloadCallBack();
			mNm = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			registAppInstall();
			sIsInit = true;
		}
	}
	
	private void registAppInstall() {
		IntentFilter packFilter = new IntentFilter();
		packFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packFilter.addDataScheme("package");
		mAppChangeReceiver = new AppChangeReceiver();
		// Package-added events are what drive onAdded through AppChangeReceiver.
		mContext.registerReceiver(mAppChangeReceiver, packFilter);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	 * that case is ignored, so repeated uninit calls do not crash.
	 */
	private void unInitAppChangeReceiver() {
		try {
			if (mAppChangeReceiver != null) {
				mContext.unregisterReceiver(mAppChangeReceiver);
				mAppChangeReceiver = null;
			}
		} catch (IllegalArgumentException e) {

		}

	}

	public static boolean isInit() {
		return sIsInit;
	}

	public void setStorePath(String path) {
		this.path = path;
	}

	/**
	 * The library is destroyed and its tasks stopped before the maps are cleared. The singleton is
	 * dropped only if it is still this instance.
	 */
	public void uninit() {
		if (sIsInit) {
			DownloadJarApplication.getInstance().onDestory();
			DownLoadAppManager.getInstance().stopAllDownloadTask();
			clearDownloadTaskFromMap();
			clearInstallTaskFromMap();
			unInitAppChangeReceiver();
			mNm = null;
			sIsInit = false;
			synchronized (DownloadMgr.class) {
				if (sInstanse == this) {
					sInstanse = null;
				}
			}
		}

	}

	/**
	 * Removes progress notifications only for tasks with a positive notify ID, and leaves every
	 * task in the map.
	 */
	public void clearNotifications() {
		synchronized (mDownloadTaskMap) {
			Iterator<Map.Entry<Integer, DownloadTask>> iter = mDownloadTaskMap
					.entrySet().iterator();
			if (iter != null) {
				Map.Entry<Integer, DownloadTask> entry = null;
				DownloadTask rt = null;
				while (iter.hasNext()) {
					entry = iter.next();
					if (entry != null) {
						rt = entry.getValue();
						if (rt != null) {
							if (rt.getNotifyID() > 0) {
								NotificationUtil.clearCommonNotification(
										mContext, rt.getNotifyID());
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Returns at once. Registration and the start run on the BitmapCache executor.
	 */
	public void addTask(final DownloadTask rt) {
		BitmapCache.execute(new Runnable() {
			@Override
			public void run() {
				addTaskIO(rt);
			}
		});

	}

	/**
	 * The task goes into the map before the download starts, so notification callbacks fired
	 * during the start can find it. A refused start removes it again.
	 */
	private void addTaskIO(DownloadTask rt) {
		if (!sIsInit) {
			return;
		}
		if (rt == null) {
			return;
		} else {
			DownloadAppBean df = getDownloadAppBean(rt);
			df.setDownloadProgressListener(mDownloadProgressListener);
			if (!hasDownloadTaskToMap(rt.getAppID())) {
				addDownloadTaskToMap(rt.getAppID(), rt);
			}

			if (DownLoadAppManager.getInstance().startDownloadTask(df)) {
				NotificationUtil.clearCommonNotification(mContext,
						rt.getNotifyID());

			} else {
				removeDownloadTaskFromMap(rt.getAppID());
			}
		}
	}

	/**
	 * Runs on the caller's thread and does not record a DownloadTask. Unless a task with the same
	 * ID was added, the install and notification callbacks find no entry for it. The notification
	 * cleared is the one whose ID equals the bean ID.
	 */
	public void addTask(DownloadAppBean df) {
		if (!sIsInit) {
			return;
		}
		if (df == null) {
			return;
		} else {

			df.setDownloadProgressListener(mDownloadProgressListener);
			hasDownloadTaskToMap(df.getId());
			if (DownLoadAppManager.getInstance().startDownloadTask(df)) {
				NotificationUtil.clearCommonNotification(mContext, df.getId());
			}
		}
	}

	// 检测有无下载好未执行安装或是被取消安装的文件
	public File isApkFileExist(DownloadTask rt) {
		// Checks for a finished download: the info is marked at 100 percent, and only an existing
		// file whose name ends in ".apk" is returned.
		if (!sIsInit || rt == null) {
			return null;
		} else {
			DownloadInfo df = getDownloadInfo(rt);
			File desFile = DownloadUtil.openFile(df, true);
			if (desFile != null && desFile.exists()) {
				if (desFile.getName().endsWith(".apk")) {
					return desFile;
				}
			}
			return null;
		}
	}

	public void cancelTask(final int nAppID, final String strPkgName) {
		BitmapCache.execute(new Runnable() {
			@Override
			public void run() {
				cancelTaskIO(nAppID, strPkgName);
			}
		});

	}

	/**
	 * Only tasks still in the map are stopped. The map entry itself is not removed here.
	 */
	private void cancelTaskIO(int nAppID, String strPkgName) {
		if (hasDownloadTaskToMap(nAppID)) {
			DownloadAppBean df = new DownloadAppBean();
			df.setId(nAppID);
			df.setPkname(strPkgName);
			DownLoadAppManager.getInstance().stopDownloadTask(df);
		}

	}

	/**
	 * Called for every added package. The notification appears only for packages in the install
	 * map, but installComplete is reported for all of them.
	 */
	public void onAdded(String pkgName) {
		DownloadTask rt = null;
		synchronized (mIInstallApk) {
			rt = mInstallTask.get(pkgName);
		}

		if (rt != null) {
			Intent i = CommonUtils.getLaunchIntentForPackage(pkgName);
			// The package name length is the request code, e.g. "com.a.b" gives 7.
			PendingIntent pd = PendingIntent.getActivity(mContext, pkgName.length(), i,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			NotificationCompat.Builder notify = new NotificationCompat.Builder(
					mContext);
			notify.setSmallIcon(mContext.getApplicationInfo().icon)
					.setContentTitle(rt.getAppName()).setContentText("安装完成，点击打开")
					.setContentIntent(pd).setAutoCancel(true);
			mNm.notify(rt.getNotifyID(), notify.build());
		}

		if (mDownderListener != null) {
			mDownderListener.installComplete(pkgName);
		}
	}

	private void addDownloadTaskToMap(int nAppID, DownloadTask rt) {
		synchronized (mDownloadTaskMap) {
			mDownloadTaskMap.put(nAppID, rt);
		}
	}

	private boolean hasDownloadTaskToMap(int nAppID) {
		synchronized (mDownloadTaskMap) {
			return mDownloadTaskMap.get(nAppID) != null;
		}
	}

	private void removeDownloadTaskFromMap(int nAppID) {
		synchronized (mDownloadTaskMap) {
			mDownloadTaskMap.remove(nAppID);
		}
	}

	private void clearDownloadTaskFromMap() {
		synchronized (mDownloadTaskMap) {
			mDownloadTaskMap.clear();
		}
	}

	private void addInstallTaskToMap(String pkgName, DownloadTask rt) {
		synchronized (mInstallTask) {
			mInstallTask.put(pkgName, rt);
		}
	}

	private void removeInstallTaskFromMap(String pkgName) {
		synchronized (mInstallTask) {
			mInstallTask.remove(pkgName);
		}
	}

	private void clearInstallTaskFromMap() {
		synchronized (mInstallTask) {
			mInstallTask.clear();
		}
	}

	/**
	 * Copies only ID, name, package and URL. The caller attaches the progress listener.
	 */
	public DownloadAppBean getDownloadAppBean(DownloadTask rt) {
		DownloadAppBean df = new DownloadAppBean();
		df.setId(rt.getAppID());
		df.setName(rt.getAppName());
		df.setPkname(rt.getPkgName());
		df.setDownloadUrl(rt.getDownloadUrl());
		return df;
	}

	/**
	 * Progress is fixed at 100, so the info describes an already completed download.
	 */
	public DownloadInfo getDownloadInfo(DownloadTask rt) {
		DownloadInfo df = new DownloadInfo();
		df.setAppid(rt.getAppID());
		df.setAppname(rt.getAppName());
		df.setPkname(rt.getPkgName());
		df.setDownlaodurl(rt.getDownloadUrl());
		df.setProgress(100);
		return df;
	}

	/**
	 * Despite its name it starts nothing. It returns true only when the library holds a record for
	 * this app ID with progress below 100: 40 gives true, 100 gives false, and no record gives
	 * false.
	 */
	public boolean startDownLoad(DownloadTask rt) {
		DownLoadAppManager.getInstance().isDownloading();
		boolean finished = false;
		boolean hasThisBean_bg = false;
		// If the background init has not run yet, it is run here synchronously so that the query
		// has a callback object.
		if (mDownloadCallback == null) {
			init();
		}
		DownloadInfo item_bg = (DownloadInfo) mDownloadCallback.queryDownloadingBeanById(rt
				.getAppID());
		if (item_bg != null) {
			hasThisBean_bg = true;
			finished = item_bg.getProgress() < 100;
		}
		return finished && hasThisBean_bg;
	}

	/* 安装下载好的APK */
	private void installApk(DownloadInfo downloaditem) {

		File desFile = null;
		desFile = DownloadUtil.openFile(downloaditem, false);
		// FLAG_ACTIVITY_NEW_TASK is required because mContext may not be an Activity. Without it
		// startActivity throws.
		Intent i = new Intent(Intent.ACTION_VIEW);
		if (desFile != null && desFile.exists()) {
			Uri uri = getApkUri(mContext, desFile);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.setDataAndType(uri, "application/vnd.android.package-archive");
			mContext.startActivity(i);
		}
	}

	/**
	 * Returns true only once the installer activity was started. It returns false for a null or
	 * missing file, or when no activity handles the intent.
	 */
	public final boolean installApk(File desFile, Context context) {
		if (desFile != null && desFile.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(getApkUri(context, desFile),
					getMIMEType(desFile));
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {

			}
		}
		return false;
	}

	/* From Android 7 a file leaves the app only through its FileProvider */
	private static Uri getApkUri(Context context, File file) {
		// The authority must match a FileProvider declared in the manifest. getUriForFile throws
		// IllegalArgumentException for files outside its configured paths.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(context, "cn.j.hers.fileprovider", file) : Uri.fromFile(file);
	}

	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		/* 依扩展名的类型决定MimeType */
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		if (end.equals("apk")) {
			return type;
		} else {
			type += "/*";
		}
		return type;
	}

}
