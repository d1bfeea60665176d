/*
 * Locates the monitor's files under the app cache folder: a sample record found by its plain or
 * counted name, and an upload folder per API named after the API path.
 */
package cn.j.monitor.util;

import cn.j.b.upload.UploadTask;
import cn.j.monitor.AppMonitor;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Files of the monitor under the app's cache folder: the records being sampled, and one upload
 * folder per API holding the packages waiting to be sent.
 */
public class CacheFiles {

    /**
     * Creates cache/monitor on every call, so callers never get a missing folder.
     */
    private static File root() {
        File dir = new File(AppMonitor.getContext().getCacheDir(), "monitor");
        dir.mkdirs();
        return dir;
    }

    /**
     * The file called name, or the one called name + separator + sample count; a new one with
     * count 0 when neither exists.
     */
    public static File getCacheFile(String name) {
        // Quoting makes the name and separator literal, so only the name, then the separator, then
        // one or more digits can match, such as a count of 12.
        Pattern counted = Pattern.compile(Pattern.quote(name + UploadTask.separator) + "\\d+");
        File[] files = root().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && (f.getName().equals(name) || counted.matcher(f.getName()).matches())) {
                    return f;
                }
            }
        }
        // This is only a path; nothing exists on disk until something writes to it.
        return new File(root(), name + UploadTask.separator + 0);
    }

    public static File getUploadDir(String api) {
        // For reportApi "/api/monitor/report", each run of other characters becomes one
        // underscore, which gives the folder upload__api_monitor_report.
        File dir = new File(root(), "upload_" + api.replaceAll("[^A-Za-z0-9]+", "_"));
        dir.mkdirs();
        return dir;
    }
}
