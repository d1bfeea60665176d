/*
 * Downloads and decrypts a resource package for one URL, then transcodes a video with it while
 * reporting combined progress to a single MagicProcessListener. get hands out one shared helper
 * per URL from a static map until remove drops it. download sets state to 1, and the ArDownloader
 * callback later sets it to 2 or 3 and wakes waiters on lock. start submits a DownloadTask to the
 * business executor; its run blocks while state is 1, then either transcodes with the unzipped
 * directory or reports an error. download has to be called before the task runs, since with state
 * 0 and no unzipPath the task fails at once.
 */
package cn.j.guang.ui.helper.video;

import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.ui.helper.cosplay.face.FaceTracker;
import cn.j.guang.ui.helper.video.listener.MagicProcessListener;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.cos.ArTiezhiEntity;
import cn.j.hers.business.util.ArDownloader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Future;

/**
 * Desc: 资源下载助手类
 */
public class DownloadHelper implements MagicProcessListener {

    /**
     * One helper per URL; entries stay until remove is called, so later get calls for the same URL
     * see the same state, progress and unzipPath.
     */
    private static HashMap<String, DownloadHelper> cache = new HashMap<>();

    public static DownloadHelper get(String url) {
        DownloadHelper helper = cache.get(url);
        if (helper == null) {
            helper = new DownloadHelper(url);
            cache.put(url, helper);
        }
        return helper;
    }

    public static void remove(String url) {
        cache.remove(url);
    }

    private MagicProcessListener listener;
    private FaceTracker faceTracker;
    private Future future;
    private DownloadTask task;
    private String url;
    private int state = 0; // 0 未下载，1 下载中，2 下载成功，3 下载失败，4 处理中
    /**
     * Download fraction from 0 to 1, weighted into the overall progress by onProgress.
     */
    private float progress;
    /**
     * Set only after a successful decrypt; run treats an empty value as a failed download.
     */
    private String unzipPath;
    /**
     * Monitor shared by waitForDownload and notifyWaiters.
     */
    private Object lock = new Object();

    private DownloadHelper(String url) {
        this.url = url;
        faceTracker = new FaceTracker(JcnApplication.getAppContext());
    }

    public void setListener(MagicProcessListener listener) {
        this.listener = listener;
    }

    /**
     * An earlier task is silenced and its future cancelled with interruption before the new one is
     * submitted, so an earlier transcode stops reporting to the listener.
     */
    public void start(String outputPath, float[] transform) {
        if (task != null) {
            task.cancel();
        }
        if (future != null) {
            future.cancel(true);
        }
        this.task = new DownloadTask(outputPath, transform);
        this.future = JcnBizApplication.getExecutor().submit(task);
    }

    public class DownloadTask implements Runnable {
        private String path;
        private float[] params;
        private Transcoder transcoder;

        public DownloadTask(String path, float[] params) {
            this.path = path;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                // Blocks until the download callback moves state away from 1; if no download was
                // started, state is not 1 and this is skipped.
                if (state == 1) {
                    waitForDownload();
                }
                if (!TextUtils.isEmpty(unzipPath)) {
                    // Output goes to a new file named by the current time under hers/magic_video;
                    // the path handed to start is passed as the first argument of transcode
                    // instead.
                    state = 4;
                    // 处理
                    String outputPath = ImageUtils.getDirFilePath("hers/magic_video", System.currentTimeMillis()+"");
                    ImageUtils.createNoMediaFile(new File(outputPath).getParentFile().getAbsolutePath());
                    transcoder = new Transcoder();
                    // The helper itself receives transcode progress, so onProgress can blend it
                    // with the download fraction.
                    transcoder.setProgressListener(DownloadHelper.this);
                    transcoder.transcode(path, params, unzipPath, outputPath);
                } else {
                    onError(JcnBizApplication.getAppContext().getString(R.string.res_download_fail));
                }
            } catch (Exception e) {
                onError(JcnBizApplication.getAppContext().getString(R.string.res_download_fail));
                e.printStackTrace();
            }
        }

        public void cancel() {
            // There is nothing to stop before run has created the transcoder.
            if (transcoder == null) {
                return;
            }
            // Swapping in a no-op listener first keeps callbacks fired during or after
            // cancellation from reaching the helper's listener.
            transcoder.setProgressListener(new MagicProcessListener() {
                @Override
                public void onProgress(float progress) {

                }

                @Override
                public void onComplete(String result, int first, int second) {

                }

                @Override
                public void onError(String msg) {

                }
            });
            transcoder.cancel();
        }
    }

    public void cancel() {
        // If start was never called, task is null and the resulting NullPointerException is caught
        // and printed here.
        try {
            task.cancel();
            future.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载
     */
    public void download(String path, long size) {
        final ArTiezhiEntity child = new ArTiezhiEntity();
        child.downloadUrl = path;
        child.downloadSize = size;
        // Set before the request so a task started meanwhile waits instead of failing.
        state = 1;
        ArDownloader.downloadFile(
                JcnBizApplication.getAppContext(),
                path,
                "",
                true,
                new ArDownloader.DownloadCallback() {
                    @Override
                    public void onProgress2(int count, int total) {
                        // Download fraction; passing 0 as the transcode share makes the reported
                        // value 0.4 times this, so count 50 of total 100 reports 0.2.
                        progress = (float) count / total;
                        DownloadHelper.this.onProgress(.0f);
                    }

                    @Override
                    public void onFailure() {
                        // Waiting tasks resume and go on to check unzipPath.
                        state = 3;
                        notifyWaiters();
                    }

                    @Override
                    public void onComplete2(File file) {
                        // unzipPath is assigned before state leaves 1, so a task woken by
                        // notifyWaiters finds the path set.
                        if (unzip(child)) {
                            progress = 1;
                            unzipPath = child.getLocalUnzipFile().getAbsolutePath();
                            state = 2;
                            notifyWaiters();
                        } else {
                            state = 3;
                            notifyWaiters();
                        }
                    }
                },
                1);
    }

    private void notifyWaiters() {
        // notifyAll must be called while holding the monitor.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void waitForDownload() {
        synchronized (lock) {
            try {
                // The loop re-checks state after each wakeup; an interrupt, for example from
                // future.cancel(true), ends the wait and run continues to its unzipPath check.
                while (state == 1) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean unzip(ArTiezhiEntity mColorScaleBean) {
        // 解压
        File dir = new File(mColorScaleBean.getLocalUnzipFile().getAbsolutePath());
        // An existing directory is deleted and recreated so files from a previous unpacking do not
        // mix with the new ones.
        if (dir.exists()) {
            try {
                FileUtils.deleteDirectory(dir);
                dir.mkdirs();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Decrypts the downloaded cache file into the unzip directory; a return value of 0 counts
        // as success.
        int unzipResult = Myjni.decryptFiles(
                mColorScaleBean.getLocalCacheFile(),
                mColorScaleBean.getLocalUnzipFile());
        mColorScaleBean.setUnzipping(false);
        return unzipResult == 0;
    }

    @Override
    public void onProgress(float progress) {
        // Weights download at 40% and transcoding at 60%: download done (1) with transcode at 0.5
        // gives 0.4 + 0.3 = 0.7.
        float p = .4f * (this.progress) + progress * .6f;
        if (listener != null) {
            listener.onProgress(p);
        }
    }

    @Override
    public void onError(String msg) {
        // Callbacks are dropped when no listener is set.
        if (listener != null) {
            listener.onError(msg);
        }
    }

    @Override
    public void onComplete(String result, int first, int second) {
        if (listener != null) {
            listener.onComplete(result, first, second);
        }
    }
}
