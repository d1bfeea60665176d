/*
 * Connects the monitoring library's uploads to this app. configure picks the test or production
 * upload address, initializes AppMonitor and installs an UploadClient. That client filters URLs,
 * signs upload URLs with the user id and the file MD5, and sends files through ImageDownloader.
 * record is fed network responses and caches the server-reported client IP, which the client
 * returns later. uploadUrl and clientIp are shared static state that the client reads on each
 * call, so configure must run before uploads, and a later configure call retargets them.
 */
package cn.j.hers.business.stats;

import android.net.Uri;
import android.text.TextUtils;

import cn.j.monitor.AppMonitor;
import cn.j.monitor.UploadClient;
import cn.j.monitor.util.FileNameParser;
import cn.j.guang.library.Library;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.network.ImageDownloader;

import com.android.volley.NetworkResponse;

import java.io.File;
import java.util.HashMap;

public class NetworkStats {

    public static String clientIp = "";
    /**
     * Used as a set of monitored paths: key and value are equal, and accept only checks that the
     * lookup is non-null.
     */
    public static HashMap<String, String> endpoints = new HashMap<>();

    public static String uploadUrl = "https://stats.example/?method=uploadData";

    static {
        endpoints.put("/api/broadcast", "/api/broadcast");
        endpoints.put("/api/commonStats", "/api/commonStats");
        endpoints.put("/api/readtimeStats", "/api/readtimeStats");
    }

    public static void configure(boolean env) {
        // true turns logging on and selects the test address; false selects production.
        cn.j.guang.library.util.Logger.enabled = env;
        if (env) {
            uploadUrl = "https://statstest.example/?method=uploadData";
        } else {
            uploadUrl = "https://stats.example/?method=uploadData";
        }
        AppMonitor.init(Library.getInstance());
        AppMonitor.getInstance().setUploadClient(new UploadClient() {
            @Override
            public boolean accept(String url) {
                Uri uri = Uri.parse(url);
                // Returns true for URLs on the upload host or with a registered path, for example
                // any host with the path /api/commonStats.
                if (uri.getHost().equals(Uri.parse(uploadUrl).getHost())) {
                    return true;
                }
                if (endpoints.get(uri.getPath()) != null) {
                    return true;
                }
                return false;
            }

            @Override
            public String buildUploadUrl(File file) {
                try {
                    // The result is uploadUrl plus uid and the file's MD5 as query parameters; if
                    // hashing throws, the bare uploadUrl is returned.
                    return uploadUrl + "&uid=" + getUid()
                            + "&md5=" + Md5Utils.md5File(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return uploadUrl;
            }

            @Override
            public void upload(String url, File file, final UploadClient.UploadCallback callback) {

                //上传新的stats统计
                DownloadCallback callback1 = new DownloadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(Object data) {
                        // The completion payload is cast to String, so the downloader must deliver
                        // the response body as text.
                        deliver((String) data);
                    }

                    public void deliver(String data) {
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }

                    @Override
                    public void onProgress(long current, long total) {
                    }
                };

                Logger.logInfo("url:", url);
                try {
                    // Blocks the calling thread until the upload finishes; an exception thrown out
                    // of this call is only printed and is not reported to callback.
                    ImageDownloader.getInstance().uploadFileBlocking(Library.getInstance(), url, file, callback1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public String getUid() {
                return PrefUtils.getPref("Member-miei", "");
            }

            @Override
            public double getLongitude() {
                String longitude = PrefUtils.getPref("Location_Longitude", "");
                // Coordinates are stored in preferences as strings and are parsed again on each
                // call.
                return FileNameParser.parseDouble(longitude);
            }

            @Override
            public double getLatitude() {
                String latitude = PrefUtils.getPref("Location_Latitude", "");
                return FileNameParser.parseDouble(latitude);
            }

            @Override
            public String getClientIp() {
                return clientIp;
            }

            @Override
            public int getSource() {
                return 0;
            }
        });
    }

    /**
     * Call with each response to keep clientIp current. A missing or empty Client-Ip header keeps
     * the previous value, and any exception while reading the headers is printed and ignored.
     */
    public static void record(NetworkResponse response) {
        try {
            String ip = response.headers.get("Client-Ip");
            if (!TextUtils.isEmpty(ip)) {
                clientIp = ip;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
