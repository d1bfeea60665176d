/*
 * Helpers for the downloaded package files: deleting a task's files, renaming the finished
 * temporary file, preparing the storage directory and file handle, and reading size and free-space
 * figures. Files live in the directory from CConstant.getFileDir under two possible names, the
 * bare id and a package-based name. Each name has a .tem and an .apk form, and the delete helpers
 * try all four paths. Download sizes come from the HTTP Content-Range header, and free space comes
 * from StatFs on the storage location chosen by the task.
 */
package com.cmcm.picks.down.logic.basic;

import android.os.StatFs;

import com.cmcm.picks.down.db.DbUtils;
import com.cmcm.picks.down.db.DownloadingAppDbAdapter;
import com.cmcm.picks.down.logic.bean.DownloadAppBean;
import com.cmcm.picks.down.logic.bean.DownloadInfo;
import com.cmcm.picks.down.util.CConstant;

import java.io.File;
import java.net.HttpURLConnection;

public class DownloadUtil {
	
	/**
	 * 1,048,576 bytes, used to turn byte counts into megabytes.
	 */
	private static int MB = 1048576; //1MB
	
	/**
	 * Delete the files when package a task 
	 * @param appBean
	 */
	public static void delFile(DownloadAppBean appBean) 
	{
		if(appBean==null)
		{
		   return ;	
		}
		int appId=appBean.getId();
		// Files are deleted only if the database still holds a downloading record for this id;
		// without one, the method returns without touching the disk.
		DownloadInfo info=(DownloadInfo) DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.QUERY_DOWNLOADING_APP_BY_APPID, appId, (short) 5, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
		if(info==null)
		{
			return;
		}
		String storagePath=CConstant.getFileDir();
		int cycleTime=0;
		final int SumValue=1;
		String suffix;
		// Runs twice: pass 0 uses .apk and pass 1 uses .tem, so both forms of each name are
		// removed.
		while(cycleTime<=SumValue)
		{
		    suffix=".apk";
			if(SumValue==cycleTime)
				suffix=".tem";
			delFileOperating(appBean,storagePath,suffix);
			cycleTime++;
		}
	}
	
	public static void delFileOperating(DownloadAppBean appBean, String storagePath,String suffix)
	{
		if (appBean ==null || storagePath == null || suffix==null)
			return;
		
		String filePath=null;
		StringBuffer sbFilename = null; 
		// The first candidate name is just the id, for example <dir>/7.apk.
		File fileToDel=new File(storagePath +"/" +appBean.getId() +suffix );
		if(fileToDel.exists())
		{
			 fileToDel.delete();
		}
		
		String pkg = appBean.getPkname();
		if(pkg!=null&&!pkg.equals("")){
			sbFilename = new StringBuffer(storagePath);
			// The second name turns dots in the package into underscores and appends id and
			// version: package com.example.app, id 7 and new version code 12 give
			// <dir>/com_example_app_7_12.apk. A new version code of 0 or less falls back to the
			// current version code.
			sbFilename.append("/" +pkg.replace('.', '_'));
			sbFilename.append("_" + appBean.getId());
			if(appBean.getNewversioncode() > 0)
				sbFilename.append("_" + appBean.getNewversioncode());
			else
				sbFilename.append("_" + appBean.getVersioncode());
			
			sbFilename.append(suffix);
			filePath=sbFilename.toString();
		}
		
		if(filePath!=null)
		{
		    fileToDel=new File(filePath);
		    if(fileToDel.exists())
			{
			     fileToDel.delete();
			}
		}
	}
	
	/**
	 * Delete the files when remove a task 
	 * @param info
	 */
	public static void delFile(DownloadInfo info) 
	{
		if(info==null)
		{
		   return ;
		}
		
		String storagePath=CConstant.getFileDir();
		int cycleTime=0;
		final int SumValue=1;
		String suffix;
		while(cycleTime<=SumValue)
		{
		    suffix=".apk";
			if(SumValue==cycleTime)
				suffix=".tem";
			 delFileOperating(info,storagePath,suffix);
			cycleTime++;
		}
	}
	
	/**
	 * Same two names as the bean overload, but built from the record's appid and versionCode, with
	 * no fallback version.
	 */
	public static void delFileOperating(DownloadInfo info, String storagePath,String suffix)
	{
		if (info==null || storagePath == null || suffix==null)
			return;
		
		String filePath=null;
		File fileToDel=new File(storagePath +"/" +info.getAppid() +suffix );
		if(fileToDel.exists())
		{
			 fileToDel.delete();
		}
		
		String pkg = info.getPkname();
		if(pkg!=null&&!pkg.equals(""))
		{
			StringBuffer sbFilename = new StringBuffer(storagePath);
			sbFilename.append("/" +pkg.replace('.', '_'));
			sbFilename.append("_" + info.appid);
			sbFilename.append("_" + info.versionCode);
			sbFilename.append(suffix);
			filePath=sbFilename.toString();
		}
		
		if(filePath!=null)
		{
		    fileToDel=new File(filePath);
		    if(fileToDel.exists())
			{
			     fileToDel.delete();
			}
		}
	}

	/**

	 * @param info
	 * @return
	 * 把.tem后缀改成 .apk
	 */
	public static boolean updateFileSuffixOnDownloadFinish(DownloadInfo info) 
	{
		
		if (null == info){
			return false;
		}
		
		boolean isRenameSuccess = false;
		String filePathTemp = CConstant.getFilePathByName(info,CConstant.EnumSuffixType.GET_TEM_SUFFIX, false);// 获得临时文件路径
		String filePathApk = CConstant.getFilePathByName(info,CConstant.EnumSuffixType.GET_APK_SUFFIX, false); // 获取安装包文件路径
		if (null == filePathTemp || null == filePathApk) 
		{
			return false;
		}
		
		// Any existing .apk is removed first so the rename target is free; the result is true only
		// when a temporary file existed and renameTo succeeded.
		File fileTemp = new File(filePathTemp);
		File fileApk = new File(filePathApk);
		//if the file *.apk already exists, delete it
		if(fileApk.exists())
		{
		    fileApk.delete();
		}
		//check the temp file's existence, rename it to *.apk
		if (fileTemp.exists()) {
			isRenameSuccess = fileTemp.renameTo(fileApk);
		}		
		return isRenameSuccess;	
		
	}
	
	public static File openFile(DownloadInfo down,boolean isNewWay)
	{
		if (down == null) {
			return null;
		}
		
		String pathname=CConstant.getFileDir();
		File storageDirectory=new File(pathname);
		File file=null;
		// Each mkdir is retried once on failure, and only the parent one level up is created, not
		// the full chain; a plain file sitting on the directory path is deleted and replaced by a
		// directory.
		if(!storageDirectory.exists())
		{	//first, make the storage directory and its parent, if they do not exist
	    		File parentDir=storageDirectory.getParentFile();
	    		if(!parentDir.exists())
	    		{
	    			 if(!parentDir.mkdir())
	    			 {
	    				 parentDir.mkdir();
	    			 }
	    		}
	    		if(!storageDirectory.mkdir())
	    		{
					 storageDirectory.mkdir();
	    		}
		}
		if(storageDirectory.exists()&&!storageDirectory.isDirectory())
		{ //judge whether the storage path is a file, if true, to make a directory 
			if(storageDirectory.delete())
			{
				if(!storageDirectory.mkdir())
				{
						storageDirectory.mkdir();
				}
			}
		}
		if (!storageDirectory.exists())
		{	       
		          //if create directory error, go here!
		     return null ;
		}
		if(down!=null)
		{
			// Returns a File handle only and creates nothing on disk; the suffix depends on the
			// download's progress, as decided by CConstant.
			String  fullFileName =CConstant.getFilePathByName(down,CConstant.EnumSuffixType.GET_SUFFIX_BY_DOWNLOAD_PROGRESS, isNewWay);
			if(fullFileName!=null)
			    file = new File(fullFileName);
			return file;
		}
		return null;
	}
	

	public static long getTotalSize(HttpURLConnection httpConn) 
	{
		// Takes the text after the first slash of Content-Range, so "bytes 0-99/1000" yields 1000.
		// A missing header, a non-numeric total such as "*", or a total beyond int range yields
		// -1.
		String contentRange = httpConn.getHeaderField("Content-Range");
		long totalSize = -1;
		try {
			String curTotalSize = null;
			if (contentRange != null)
	             curTotalSize = contentRange.substring(contentRange .indexOf("/") + 1);
			if (curTotalSize != null) {
				totalSize = Integer.parseInt(curTotalSize);
			}
		} catch (Exception e) {
			totalSize = -1;
		}
		return totalSize;
	}
	
	/**
	 * 检查sdcard余量是否足够下载
	 * @param info
	 * @param downloadSize
	 * @return
	 */
	public static boolean isStorageEnough(DownloadInfo info, long downloadSize)
	{
		int storageLocationType = info.getStorageLocationType();
		StatFs stat = new StatFs(StorageUtil.getStorageDirectory(storageLocationType).getPath());
		long blockSize = stat.getBlockSize();
		// Keeps four blocks in reserve: 1,000 free blocks of 4,096 bytes give 996 × 4,096 =
		// 4,079,616 bytes. A zero or negative remainder fails even for a zero download size.
		long availableBlocks = (long) (stat.getAvailableBlocks() - 4);
		long restSize = availableBlocks * blockSize;
		return restSize > 0 && restSize >= downloadSize;
	}
	
	/**
	 * 检查 SDCard 中可用的空间大小，返回MB
	 * 
	 * @return
	 */
	public static int freeSpaceOnSd(DownloadInfo info) 
	{
		int storageLocationType = info.getStorageLocationType();
		// Only location types 100 and 101 are measured; any other type reports 0 MB.
		if(100 == storageLocationType
				|| 101 == storageLocationType)
		{
	        StatFs stat = new StatFs(StorageUtil.getStorageDirectory(storageLocationType).getPath());
	        // Truncated to whole megabytes: 5,000 blocks of 4,096 bytes are 20,480,000 bytes,
	        // about 19.5 MB, returned as 19.
	        double sdFreeMB = ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize()) / MB;
	        return (int) sdFreeMB;
		}
		return 0;
    }

}
