/*
 * Builds download file paths. The folder comes either from the application's storage directory or
 * from a StorageUtil root plus "/PICKDOWN". The name is derived from the package, the app id and
 * the version code, and the suffix from the requested type or the progress. The folder is created
 * on every call, so callers can open the returned path directly.
 */
package com.cmcm.picks.down.util;

import com.cmcm.picks.down.application.DownloadJarApplication;
import com.cmcm.picks.down.logic.basic.StorageUtil;
import com.cmcm.picks.down.logic.bean.DownloadInfo;

import java.io.File;

/**
 * Where downloaded apps are kept: the download folder (apk_path under a storage root) and the
 * file of each download, "<package with '_'>_<app id>_<version>" with ".tem" while it downloads
 * and ".apk" once done.
 */
public class CConstant {

    public static final String apk_path = "/PICKDOWN";

    public enum EnumSuffixType {
        GET_TEM_SUFFIX, GET_APK_SUFFIX, GET_SUFFIX_BY_DOWNLOAD_PROGRESS
    }

    /** The folder of the storage location chosen by the app (primary storage by default). */
    public static String getFileDir() {
        String dir = DownloadJarApplication.getInstance().getStorageDirectory();
        // A null directory from the application falls back to StorageUtil location 100 plus
        // "/PICKDOWN".
        return dir != null ? dir : StorageUtil.getStorageDirectory(100).getPath() + apk_path;
    }

    /** The file of a download; the old and new naming ways give the same name. */
    public static String getFilePathByName(DownloadInfo info, EnumSuffixType type, boolean isNewWay) {
        if (info == null) {
            return null;
        }
        int location = info.getStorageLocationType();
        // Locations 101 and 102 map to their own StorageUtil roots; every other value goes through
        // getFileDir.
        String dir = location == 101 || location == 102
                ? StorageUtil.getStorageDirectory(location).getPath() + apk_path : getFileDir();
        // Creates the folder if needed and ignores the result, so a failure shows up only when the
        // file is opened.
        new File(dir).mkdirs();
        String suffix;
        switch (type) {
            case GET_APK_SUFFIX:
                suffix = ".apk";
                break;
            case GET_SUFFIX_BY_DOWNLOAD_PROGRESS:
                // Progress 100 gives the finished ".apk" name, and anything lower gives ".tem", so
                // the same record maps to either file.
                suffix = info.getProgress() >= 100 ? ".apk" : ".tem";
                break;
            default:
                suffix = ".tem";
                break;
        }
        String pkg = info.getPkname();
        // Example: package "a.b", app id 7 and version 3 give "a_b_7_3". A null or empty package
        // gives just "7".
        String name = pkg == null || pkg.isEmpty() ? String.valueOf(info.getAppid())
                : pkg.replace('.', '_') + "_" + info.getAppid() + "_" + info.versionCode;
        return dir + "/" + name + suffix;
    }
}
