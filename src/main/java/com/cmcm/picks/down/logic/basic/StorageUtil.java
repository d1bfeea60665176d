/*
 * Decides where a download's file may be stored and whether that place has room for it. The three
 * location codes map to folders: 100 is primary external storage, 101 a secondary SD card, and 102
 * the app's private files directory. SD cards are found by reflection on the storage service from
 * API 14 on, or by parsing fstab files below it. A location counts as usable only after
 * isSdcardAvailable has written and deleted a probe file and made the APK directory.
 * checkStorageAvailability compares free megabytes with a size estimate, and
 * changeAvailableStorage uses it to move a download to the first other location that fits and
 * saves the change.
 */
package com.cmcm.picks.down.logic.basic;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.cmcm.picks.down.application.DownloadJarApplication;
import com.cmcm.picks.down.db.DbUtils;
import com.cmcm.picks.down.db.DownloadingAppDbAdapter;
import com.cmcm.picks.down.logic.bean.DownloadInfo;
import com.cmcm.picks.down.util.CConstant;
import com.cmcm.picks.down.util.StringUtil;
import com.cmcm.utils.DebugLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageUtil {
    private static final String DATA_PATH = "/data";

    private static final String[] mSdPath = {
            "/etc/vold.fstab",
            "/etc/internal_sd.fstab",
            "/etc/external_sd.fstab"
    };
    private static Object mStorageManager = null;
    private static Method mMethodGetPaths = null;
    private static Method mMethodGetVolumeState = null;
    /**
     * Bytes per megabyte; getSdcardAvailSize divides by this, so free space is compared in whole
     * megabytes.
     */
    private static int MB = 1024 * 1024;
    private static int APK_COUNT_IN_INTERNAL_STORAGE = 5;
    /**
     * Headroom factor applied to the file size to cover both the downloaded file and the space
     * needed to install it.
     */
    private static double MULTIPLE_OF_APK_DOWNLOAD_AND_INSTALL_SAPCE_NEED = 1.5;

    private static final int DEFAULT_THRESHOLD_PERCENTAGE = 10;

    private static String mDownloadurlForReport = "";

    /**
     * Returns true only if the given location code passes its space check; an unknown code, or a
     * location that fails its check, gives false.
     */
    public static boolean checkStorageAvailability(int newLocationType, DownloadInfo downloadInfo) {
        long iTlen = 0;
        long iDownLen = 0;
        // For signature type 4 the size also includes getAllSize in addition to the file size.
        if (4 == downloadInfo.getSignatureType()) {
            iTlen = (long) StringUtil.getSize(downloadInfo.getAllSize() + downloadInfo.getFileSize());
        } else {
            iTlen = (long) StringUtil.getSize(downloadInfo.getFileSize());
        }
        // A download with progress may already have a temp file; its length is subtracted because
        // those bytes are already on disk.
        if (downloadInfo.getProgress() > 0) {
            String filePath = CConstant.getFilePathByName(downloadInfo, CConstant.EnumSuffixType.GET_TEM_SUFFIX, false);
            File file = new File(filePath);
            if (file.exists()) {
                iDownLen = (long) StringUtil.getSize(file.length());
            }
        }
        // Example: size 20 and 8 already downloaded gives 20 × 1.5 = 30, minus 8, so 22 is needed.
        long iTotalNeed = (int) (iTlen * MULTIPLE_OF_APK_DOWNLOAD_AND_INSTALL_SAPCE_NEED) - iDownLen;

        switch (newLocationType) {
            case 100: // 内存
            {
                long avaiInternal = getSdcardAvailSize(getStorageDirectory(100).getPath());
                if (avaiInternal > iTotalNeed) {
                    return true;
                }
                break;
            }
            case 101: // 外存SDcard
            {
                File sdcardDir = getStorageDirectory(101);

                // getStorageDirectory(101) falls back to primary external storage when no
                // secondary card is found, so that case is rejected and not counted as a second
                // location.
                if (sdcardDir.getAbsoluteFile().equals(Environment.getExternalStorageDirectory().getAbsoluteFile())) {
                    break;
                }

                long avaiSdcard = getSdcardAvailSize(sdcardDir.getPath());

                if (avaiSdcard > iTotalNeed) {
                    return true;
                }
                break;
            }
            // The private files directory must keep the system's reserved share free, converted to
            // MB, and must also exceed the plain size without the 1.5 factor or the
            // downloaded-bytes credit.
            case 102:
            {
                long avaiCache = getSdcardAvailSize(getStorageDirectory(102).getPath());
                long memThreshold = getMemThreshold() / MB;
                if (avaiCache >= memThreshold && avaiCache > iTlen) {
                    return true;
                }
                break;
            }
        }

        return false;
    }

    /**
     * 依次尝试切换到其他有足够空间的存储位置
     * @param downloadInfo
     * @return 是否已切换
     */
    public static boolean changeAvailableStorage(DownloadInfo downloadInfo) {
        // Locations are tried in the fixed order 100, 101, 102, skipping the current one, and the
        // first that passes wins. The start position is reset to 0 so the download starts over at
        // the new place, and the updated row is written through DbUtils.
        int oldStorageLocationType = downloadInfo.getStorageLocationType();
        if (100 != oldStorageLocationType) {
            if (checkStorageAvailability(100, downloadInfo)) {
                downloadInfo.setStorageLocationType(100);
                downloadInfo.setStartPos(0L);
                DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP_ALL_COLUMNS, downloadInfo, (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
                return true;
            }
        }
        if (101 != oldStorageLocationType) {
            if (checkStorageAvailability(101, downloadInfo)) {
                downloadInfo.setStorageLocationType(101);
                downloadInfo.setStartPos(0L);
                DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP_ALL_COLUMNS, downloadInfo, (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
                return true;
            }
        }
        if (102 != oldStorageLocationType) {
            if (checkStorageAvailability(102, downloadInfo)) {
                downloadInfo.setStorageLocationType(102);
                downloadInfo.setStartPos(0L);
                DbUtils.getInstance().handleSQL(DownloadingAppDbAdapter.UPDATE_DOWNLOAD_APP_ALL_COLUMNS, downloadInfo, (short) 3, DbUtils.TABLE_NAME_MARKETDOWNLOADINGAPPLIST);
                return true;
            }
        }
        return false;
    }

    public static boolean changeStorage(DownloadInfo downloadInfo) {
        return changeAvailableStorage(downloadInfo);
    }

    /**
     * Any code other than 100, 101 or 102 returns primary external storage, as does 101 when no
     * secondary card is found.
     */
    public static File getStorageDirectory(int dirType) {
        File ret = Environment.getExternalStorageDirectory();
        switch (dirType) {
            case 100:
                ret = Environment.getExternalStorageDirectory();
                break;
            case 101:
                File file = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    file = getPhysicalExternalSdcardFileSdk14orLater();
                } else {
                    file = getPhysicalExternalSdcardFile();
                }
                if (file != null) {
                    ret = file;
                }
                break;
            case 102:
                ret = DownloadJarApplication.mContext.getFilesDir();
        }

        return ret;
    }

    /**
     * 默认保留10% 的存储空间
     */
    private static long getMemThreshold() {
        // Example: a 64,000,000,000-byte data partition with the default 10 percent gives
        // 64,000,000,000 / 100 × 10 = 6,400,000,000 bytes. Dividing first drops any remainder
        // below 100 bytes.
        StatFs statsData = new StatFs(DATA_PATH);
        long totalBlocks = statsData.getBlockCount();
        long blockSize = statsData.getBlockSize();
        long memSize = totalBlocks * blockSize;

        long thresholdPercentage = Settings.Secure.getInt(DownloadJarApplication.mContext.getContentResolver(),
                "sys_storage_threshold_percentage", DEFAULT_THRESHOLD_PERCENTAGE);
        return memSize / 100 * thresholdPercentage;
    }

    /**
     * Complement of getMemThreshold: the part of the data partition not covered by the reserved
     * percentage.
     */
    private static long getMemCanUse() {
        StatFs statsData = new StatFs(DATA_PATH);
        long totalBlocks = statsData.getBlockCount();
        long blockSize = statsData.getBlockSize();
        long memSize = totalBlocks * blockSize;

        long thresholdPercentage = Settings.Secure.getInt(DownloadJarApplication.mContext.getContentResolver(),
                "sys_storage_threshold_percentage", DEFAULT_THRESHOLD_PERCENTAGE);
        long memLeft = memSize / 100 * (100 - thresholdPercentage);

        return memLeft;
    }

    /**
     * Both reflected methods are stored in the static fields before getVolumePaths runs, because
     * it reads them from there. The first mounted volume that differs from primary external
     * storage and passes isSdcardAvailable is returned; any reflection error gives null.
     */
    public static File getPhysicalExternalSdcardFileSdk14orLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mStorageManager = DownloadJarApplication.mContext.getSystemService(Context.STORAGE_SERVICE);
            try {
                mMethodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");
                mMethodGetVolumeState = mStorageManager.getClass().getMethod("getVolumeState", String.class);
                String[] paths = getVolumePaths();
                if (paths != null) {
                    for (int i = 0; i < paths.length; i++) {
                        if (null != paths[i] && !paths[i].equals(Environment.getExternalStorageDirectory().getAbsolutePath())
                                && mMethodGetVolumeState.invoke(mStorageManager, paths[i]).equals(Environment.MEDIA_MOUNTED)) {
                            File file = new File(paths[i]);
                            if (isSdcardAvailable(file.getAbsolutePath())) {
                                return file;
                            }
                        }

                    }
                }
            } catch (Exception e) {
                if (DebugLogger.isDebug) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }


    public static File getPhysicalExternalSdcardFile() {
        BufferedReader bReader = null;
        try {
            File file = null;
            String s = "";
            for (String path : mSdPath) {
                // Files are tried in the order of mSdPath. A missing file throws
                // FileNotFoundException, which ends the whole search, including the files after
                // it.
                bReader = new BufferedReader(new FileReader(path));
                // The first line of each file is skipped without being checked.
                bReader.readLine();
                while ((s = bReader.readLine()) != null) {
                    if (s.startsWith("#") || !s.contains("dev_mount") || !s.contains("sdcard")) {
                        continue;
                    }
                    // Splits on single tabs or spaces and takes the third token as the mount path;
                    // for "dev_mount sdcard /mnt/sdcard auto" that is "/mnt/sdcard".
                    String[] tmps = s.trim().split("[\t ]");
                    if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(tmps[2])) {
                        continue;
                    }
                    file = new File(tmps[2]);
                    if (isSdcardAvailable(file.getAbsolutePath())) {
                        bReader.close();
                        return file;
                    }
                }

                bReader.close();
            }
        } catch (FileNotFoundException fE) {
            if (DebugLogger.isDebug) {
                fE.printStackTrace();
            }
        } catch (IOException e) {
            if (DebugLogger.isDebug) {
                e.printStackTrace();
            }
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    if (DebugLogger.isDebug) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns free space in whole megabytes, or -1 when the path fails isSdcardAvailable, so that
     * check also creates the APK directory.
     */
    public static long getSdcardAvailSize(String strPath) {
        if (!isSdcardAvailable(strPath)) {
            return -1;
        }

        StatFs localStatFs = new StatFs(strPath);
        long i = localStatFs.getBlockSize();
        long j = localStatFs.getAvailableBlocks();
        // Example: 4096-byte blocks × 512,000 free blocks = 2,097,152,000 bytes, divided by
        // 1,048,576 gives 2000.
        return i * j / MB;
    }

    private static String[] getVolumePaths() {
        if (mMethodGetPaths != null && mStorageManager != null) {
            try {
                Object invoke = mMethodGetPaths.invoke(mStorageManager);
                return (String[]) invoke;
            } catch (IllegalArgumentException e) {
                if (DebugLogger.isDebug) {
                    e.printStackTrace();
                }
            } catch (IllegalAccessException e) {
                if (DebugLogger.isDebug) {
                    e.printStackTrace();
                }
            } catch (InvocationTargetException e) {
                if (DebugLogger.isDebug) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when the directory exists, is readable, accepts a new file and holds the
     * APK directory at the end. As side effects it creates and deletes a probe file and may create
     * that directory and its parent; any exception gives false.
     */
    public static boolean isSdcardAvailable(String mntPath) {
        boolean rResult = false;
        try {
            File mntFile = new File(mntPath);
            if (mntFile.exists() && mntFile.isDirectory() && mntFile.canRead()) {
                //test read and write
                File nomediaFile = new File(mntFile, ".nomedia_" + System.currentTimeMillis());
                // If a file with the probe name already exists, it is renamed with a trailing "0"
                // until the name is free, so createNewFile makes a new file.
                while (nomediaFile.exists()) {
                    File newName = new File(mntFile, nomediaFile.getName() + "0");
                    nomediaFile.renameTo(newName);
                }

                nomediaFile.createNewFile();
                if (nomediaFile.exists()) {
                    nomediaFile.delete();
                    String path = mntPath + CConstant.apk_path;
                    File mApkDir = new File(path);
                    if (!mApkDir.exists()) {
                        File parentDir = mApkDir.getParentFile();
                        if (!parentDir.exists()) {
                            // Each mkdir is tried a second time if the first call fails, and the
                            // result of the retry is not checked.
                            if (!parentDir.mkdir()) {
                                parentDir.mkdir();
                            }
                        }
                        if (!mApkDir.mkdir()) {
                            mApkDir.mkdir();
                        }
                    }

                    // A plain file in place of the APK directory is deleted and replaced by a
                    // directory, so that the exists check below means a usable directory.
                    if (mApkDir.exists() && !mApkDir.isDirectory()) {
                        if (mApkDir.delete()) {
                            if (!mApkDir.mkdir()) {
                                mApkDir.mkdir();
                            }
                        }
                    }

                    if (mApkDir.exists()) {
                        rResult = true;
                    }
                }

            } else {
                rResult = false;
            }
        } catch (Exception e) {
            if (DebugLogger.isDebug) {
                e.printStackTrace();
            }
        }

        return rResult;
    }


    public static void setmDownloadurlForReport(String mDownloadurlForReport) {
        StorageUtil.mDownloadurlForReport = mDownloadurlForReport;
    }

}
