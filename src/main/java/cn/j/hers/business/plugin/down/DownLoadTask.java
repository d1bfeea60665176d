/*
 * Downloads one URL into a temporary file on a worker thread, resuming from the byte count saved
 * in the SQLDownLoadInfo record, and moves the file into a plugin or tiktok folder once the
 * received size equals the expected size. run() changes the shared record in place, saves it
 * through DataKeeper every so often, and reports progress, success or error to the
 * DownLoadListener. For plugin downloads, network availability and the shared DownLoadState stop
 * flag are checked before and during the transfer, and these early exits return without calling
 * the listener. Failures other than interruptions and timeouts rerun run() on the same thread, at
 * most three more times.
 */
package cn.j.hers.business.plugin.down;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.talrolor.hers.business.JcnBizApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 * 类说明：下载任务线程
 *
 */
public class DownLoadTask implements Runnable {

    private SQLDownLoadInfo sqlDownLoadInfo;
    private String url;
    private long startTime = -1;
    /**
     * Bytes written in the current speed window, reset about once a second; the local downSize in
     * run() is separate and holds the saved resume offset.
     */
    private long downSize = 0L;
    /**
     * Bytes in a window of just over one second divided by 1024, so a window of 1,048,576 bytes
     * gives 1024.
     */
    private long speed;
    private DownLoadListener downLoadListener;
    /**
     * Shared with the manager; its stopDownload flag is consulted only for plugin downloads.
     */
    private DownLoadManager.DownLoadState downLoadState;
    /**
     * Never reset, so the count of reruns is capped across the whole life of the task.
     */
    private int retryTimes = 0;//重试次数

    private DataKeeper dataKeeper;

    public DownLoadTask(SQLDownLoadInfo sqlDownLoadInfo, DownLoadListener workerCompletionListener,
            DownLoadManager.DownLoadState downLoadState) {
        this.sqlDownLoadInfo = sqlDownLoadInfo;
        this.downLoadState = downLoadState;
        this.url = sqlDownLoadInfo.getUrl();
        this.downLoadListener = workerCompletionListener;
        dataKeeper = DataKeeper.getDao();
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        RandomAccessFile randomAccessFile = null;
        InputStream inputStream = null;
        try {
            // These early returns call no listener method.
            if(sqlDownLoadInfo.isPlugin()){//插件下载需要网络
                if (!NetworkUtils.isNetworkAvailable(JcnBizApplication.getAppContext())) {
                    return;
                }
                if(downLoadState.stopDownload) {//停止下载
                    return;
                }
            }

            // Read once, before the reset below; it decides between a fresh start and a ranged
            // resume.
            long downSize = sqlDownLoadInfo.getDownloadSize();
            // A file size of 0 or -1 means the length is unknown, so this shortcut applies only
            // when a positive length was recorded and fully received.
            if (sqlDownLoadInfo.getFileSize() > 0
                    && downSize == sqlDownLoadInfo.getFileSize()) {//已下载
                File file = new File(sqlDownLoadInfo.getFilePath());
                if(file.exists() && file.length()>0 && file.length()==downSize){
                    //下载完成
                    downLoadListener.onSuccess(sqlDownLoadInfo);
                    return;
                }else{//文件不存在 或者 文件大小不够则删除
                    // Clears the recorded sizes and deletes the stale file, so the record no
                    // longer claims a finished download.
                    sqlDownLoadInfo.setDownloadSize(0);
                    sqlDownLoadInfo.setFileSize(0);
                    if(file.exists()){
                        file.delete();
                    }
                }
            }
            URL downUrl = new URL(sqlDownLoadInfo.getUrl());
            conn = (HttpURLConnection) downUrl.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(10 * 1000);
            // Bytes always land in the temp folder keyed by task id; they are moved only after
            // completion.
            File file = new File(ImageUtils.getDirFilePath("hers/temp", sqlDownLoadInfo.getTaskID()));
            // Starts fresh when nothing was saved, or when the temp file is missing or empty, even
            // if the record holds an offset.
            if (downSize < 1 || !file.exists() || file.length() < 1) {
                // -1 when the server sends no length; from Android 7 also read past 2 GB.
                long fileSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? conn.getContentLengthLong() : conn.getContentLength();
                // Saves size 0 and the new length, which may be -1, before any byte is read.
                creatDownloadInfo(fileSize);
                randomAccessFile = new RandomAccessFile(file, "rwd");
                // Preallocating the full length lets a later run seek to the saved offset; an
                // unknown length starts from an empty file.
                randomAccessFile.setLength(Math.max(fileSize, 0));
                randomAccessFile.seek(0);
            } else {
                randomAccessFile = new RandomAccessFile(file, "rwd");
                // Resume example: with 1000 bytes saved, writing starts at offset 1000 and the
                // header asks for "bytes=1000-".
                randomAccessFile.seek(downSize);
                String range = "bytes=" + downSize + "-";
                conn.setRequestProperty("Range", range);
            }
            // Free space is compared with the whole file length, not the part still missing, and
            // an unknown length of -1 always passes. The toast is posted to the main looper
            // because run() is on a worker thread, and this return calls no listener.
            if(ScreenUtils.getAvailableSdCardSize() <sqlDownLoadInfo.getFileSize()){
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JcnBizApplication.getAppContext(),"SD卡空间不足",Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            inputStream = conn.getInputStream();
            // Read after the body stream is opened, so the status code belongs to the same
            // response.
            if (downSize > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                // The server ignored the range and sends the file from byte zero.
                randomAccessFile.seek(0);
                sqlDownLoadInfo.setDownloadSize(0);
            }
            byte[] buffer = new byte[1024 * 4];
            startTime = System.currentTimeMillis();
            int length = -1;
            int downLoadSaveCount = 0;
            int downLoadNotifyCount = 0;
            while (true) {
                if(!sqlDownLoadInfo.isPlugin()) {//非插件下载
                    length = inputStream.read(buffer);
                    if (length == -1) {
                        break;
                    }
                }else{//插件下载
                    // When the network drops, a plugin read stops and falls through to the size
                    // check, which reports an error unless the file is already complete.
                    if(NetworkUtils.isNetworkAvailable(JcnBizApplication.getAppContext())) {
                        length = inputStream.read(buffer);
                        if (length == -1) {
                            break;
                        }
                    }else{
                        break;
                    }
                    // Checked after the read, so a stop takes effect after at most one more
                    // 4096-byte read, and that chunk is not written.
                    if(downLoadState.stopDownload){//停止下载
                        return;
                    }
                }
                // Checked for each chunk; deleting the temp file mid-transfer throws and sends
                // control to the retry path.
                if (!file.exists()) {//文件不存在 手动结束
                    throw new FileNotFoundException("文件丢失！");
                }
                randomAccessFile.write(buffer, 0, length);
                this.downSize += length;
                long currendTime = System.currentTimeMillis();
                // When the window passes one second, speed is recorded and the counter cleared.
                // Because the 500 ms pause sits inside this branch, it happens at most once per
                // window.
                if (currendTime - startTime > 1000) {
                    speed = (this.downSize / 1024);//这里单位为KB/S
                    this.downSize = 0L;
                    startTime = currendTime;
                    if(!DownLoadManager.isBackgroundRun && sqlDownLoadInfo.isPlugin()){//降低插件下载速度
                        Thread.sleep(500);
                    }
                }
                // This running total is the offset that a later run resumes from once it has been
                // saved.
                sqlDownLoadInfo.setDownloadSize(sqlDownLoadInfo.getDownloadSize() + length);//该值一直累加
                downLoadSaveCount++;
                // Saved every 125 reads, so at most 512,000 bytes (125 × 4096) have to be fetched
                // again after a crash.
                if (downLoadSaveCount == 125) {//每隔一段保存存储一次
                    dataKeeper.updateDownLoadInfo(sqlDownLoadInfo);
                    downLoadSaveCount = 0;
                }
                downLoadNotifyCount++;
                // Notified every 20 reads (up to 81,920 bytes). A throwing listener is logged and
                // the counter still resets, so the download goes on.
                if (downLoadNotifyCount == 20) {//通知刷新
                    try {
                        downLoadListener.onProgress(sqlDownLoadInfo, speed);
                        downLoadNotifyCount = 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                        downLoadNotifyCount = 0;
                    }
                }
            }
            if(sqlDownLoadInfo.isPlugin() && downLoadState.stopDownload){//停止下载
                return;
            }
            // Without a length from the server, the end of the stream gives the file's size.
            if (sqlDownLoadInfo.getFileSize() < 0 && length == -1) {
                sqlDownLoadInfo.setFileSize(sqlDownLoadInfo.getDownloadSize());
            }
            // Only an exact match counts as success; a shorter result is saved as partial progress
            // and reported through onError.
            if (sqlDownLoadInfo.getDownloadSize() == sqlDownLoadInfo.getFileSize()) {
                //下载完成
                File nextFile = null;
                if (sqlDownLoadInfo.isPlugin()) {
                    nextFile = new File(ImageUtils.getDirFilePath("hers/plugin", sqlDownLoadInfo.getTaskID()));
                } else {
                    nextFile = new File(ImageUtils.getDirFilePath("hers/tiktok", sqlDownLoadInfo.getTaskID()));
                }
                // The record's path is switched to the final location and saved before onSuccess
                // runs.
                FileUtils.moveFile(file, nextFile);
                sqlDownLoadInfo.setFilePath(nextFile.getAbsolutePath());
                dataKeeper.updateDownLoadInfo(sqlDownLoadInfo);
                downLoadListener.onSuccess(sqlDownLoadInfo);
            } else {
                dataKeeper.updateDownLoadInfo(sqlDownLoadInfo);
                downLoadListener.onError(sqlDownLoadInfo);
            }
        } catch (InterruptedException e) {
            downLoadListener.onError(sqlDownLoadInfo);
        } catch (InterruptedIOException e) {
            downLoadListener.onError(sqlDownLoadInfo);
        } catch (Exception e) {
            e.printStackTrace();
            // retryTimes values 1 to 3 each rerun, and the fourth failure calls onError. Resources
            // are closed before the nested run() opens new ones on the same stack.
            retryTimes++;
            if (retryTimes <= 3 && !downLoadState.stopDownload) {
                closeQuietly(randomAccessFile, inputStream, conn);
                run();
            } else {
                downLoadListener.onError(sqlDownLoadInfo);
            }
        } finally {
            closeQuietly(randomAccessFile, inputStream, conn);
        }
    }

    /**
     * Resets the saved offset to zero and records the server's length, saving both so a restart
     * begins from this state.
     */
    private void creatDownloadInfo(long fileSize) {
        sqlDownLoadInfo.setDownloadSize(0);
        sqlDownLoadInfo.setFileSize(fileSize);
        dataKeeper.updateDownLoadInfo(sqlDownLoadInfo);
    }

    /**
     * Each resource is closed on its own, so an error while closing the file still lets the stream
     * close and the connection disconnect.
     */
    private static void closeQuietly(RandomAccessFile randomAccessFile, InputStream inputStream,
            HttpURLConnection conn) {
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ignored) {
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Tasks are equal when their records share a URL; a null or non-task argument makes the cast
     * or the call throw, which gives false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        try {
            equals = ((DownLoadTask) obj).sqlDownLoadInfo.getUrl().equals(sqlDownLoadInfo.getUrl());
        } catch (Exception e) {
            return false;
        }
        if (equals) {
            return true;
        }
        return false;
    }
}
