/*
 * Resolves a File inside a directory chosen by storage state: under the external storage root when
 * it is mounted, otherwise under the app's private files directory under the data directory. The
 * directory is created on demand, and null is returned only when it is missing and cannot be made.
 */
package com.cmcm.picks.down.util;

import android.os.Environment;

import com.cmcm.picks.down.application.DownloadJarApplication;

import java.io.File;

public class FileUtils
{
  public static File openFile(String dirPath, String fileName)
  {
    String dir;
    if ("mounted".equals(Environment.getExternalStorageState())) {
      // dirPath is appended by plain string concatenation, so it needs a leading slash to form a
      // separate path segment.
      dir = Environment.getExternalStorageDirectory() + dirPath;
    } else {
      dir = Environment.getDataDirectory() + "/data/" + DownloadJarApplication.mContext.getPackageName() + "/files" + dirPath;
    }
    File dirFile = new File(dir);
    if (!dirFile.exists() && !dirFile.mkdirs()) {
      return null;
    }
    // Only the directory is created; the returned file itself may not exist yet.
    return new File(dir, fileName);
  }
  
  public static boolean isExistSdcard()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
}
