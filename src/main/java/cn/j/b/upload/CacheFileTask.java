/*
 * Uploads one cached package file through the shared UploadClient, with canUpload deciding from
 * the file's age whether to send, hold or delete it. A file no older than Config.expireTime is
 * sent only while the network is connected. An older one is sent if at least Config.uploadDelay
 * has passed, and is deleted otherwise. The success callback deletes the file when the reply's
 * code matches or the reply can't be parsed, while a failure or any other code leaves the file for
 * a later uploadAll pass.
 */
package cn.j.b.upload;

import cn.j.monitor.AppMonitor;
import cn.j.monitor.Config;
import cn.j.monitor.UploadClient;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;

import java.io.File;

import org.json.JSONObject;

public class CacheFileTask implements Runnable {
    private File file;
    /**
     * Start time in milliseconds, which the callers parse from the file name; both age checks
     * measure from it.
     */
    private long startTime;

    public CacheFileTask(File file, long startTime) {
        this.file = file;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        try {
            if (canUpload()) {
                final UploadClient client = AppMonitor.getInstance().getUploadClient();
                Logger.log(client.getUploadUrl(file) + "");
                client.upload(client.getUploadUrl(file), file, new UploadClient.UploadCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            Logger.log("" + result);
                            JSONObject json = new JSONObject(result);
                            String code = json.optString("");
                            if (("").equals(code)) {
                                file.delete();
                            } else {
                                Logger.log(code + "");
                            }
                        } catch (Exception e) {
                            // A reply that can't be parsed as JSON also deletes the file, so it is
                            // not sent again.
                            file.delete();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Logger.log(msg + "");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean canUpload() {
        if (!isExpired()) {
            if (NetworkUtils.isConnected()) {
                return true;
            }
        } else {
            if (isStale()) {
                return true;

            } else {
                file.delete();
            }
        }
        return false;
    }

    public boolean isStale() {
        long delta = System.currentTimeMillis() - this.startTime;
        return delta >= Config.uploadDelay;
    }

    /**
     * 文件是否过期
     */
    public boolean isExpired() {
        long delta = System.currentTimeMillis() - this.startTime;
        return delta > Config.expireTime;
    }
}
