/*
 * Runs package uploads on a single shared pool with a core size of one, a maximum of four threads
 * and an unbounded queue. execute resubmits the whole upload directory of an API when no worker is
 * busy, and otherwise queues only the given task.
 */
package cn.j.b.upload;

import cn.j.monitor.util.CacheFiles;
import cn.j.monitor.util.FileNameParser;

import java.io.File;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 二进制文件上传
 */
public class UploadManager {

    private static UploadManager instance;
    public ThreadPoolExecutor executor;

    private UploadManager() {
        executor = new ThreadPoolExecutor(1, 4, 3, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    }

    public static UploadManager getInstance() {
        if (instance == null) {
            instance = new UploadManager();
        }
        return instance;
    }

    public void execute(Runnable runnable, String api) {
        if (executor.getActiveCount() == 0) {
            // When idle, every file in the directory is resubmitted, including the package
            // sendReport just wrote there, so the given runnable is not queued separately.
            uploadAll(api);
        } else {
            executor.execute(runnable);
        }
    }

    /**
     * 上传所有缓存文件
     */
    public void uploadAll(String api) {
        File parent = CacheFiles.getUploadDir(api);
        File[] cachedFiles = parent.listFiles();
        if (cachedFiles == null) {
            return;
        }
        for (int i = 0; i < cachedFiles.length; i++) {
            // Each file name is parsed as its start time, matching the millisecond names
            // compressToFile writes.
            CacheFileTask task = new CacheFileTask(cachedFiles[i], FileNameParser.parseLong(cachedFiles[i].getName()));
            executor.execute(task);
        }
    }
}
