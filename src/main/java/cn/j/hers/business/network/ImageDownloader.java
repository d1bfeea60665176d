/*
 * Holds the process's Volley queue, built with HostHeaderHurlStack, and the shared OkHttpClient
 * used for file uploads and downloads. HttpClient uses the static enqueue and cancelAll. The
 * instance methods wrap the caller's DownloadCallback in a TrackingCallback, which forwards each
 * event and reports URL, start time, elapsed time, size and code to AppMonitor's reporter. The
 * OkHttpClient is built only in the private constructor, so getInstance must run before any upload
 * or download. The retry-policy factories that HttpClient uses also live here.
 */
package cn.j.hers.business.network;

import android.text.TextUtils;

import cn.j.guang.library.Library;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.StorageUtils;
import cn.j.monitor.AppMonitor;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.androidnetworking.f.p;
import com.androidnetworking.f.q;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 请求队列与文件上传下载
 */
public class ImageDownloader {

    /**
     * Created on the first call to defaultRetryPolicy() and reused after that.
     */
    public static com.android.volley.DefaultRetryPolicy defaultRetryPolicy = null;
    public static ImageDownloader instance = null;
    /**
     * Created when the class is first loaded, so Library.getInstance() must already return a
     * context by then.
     */
    private static RequestQueue volleyQueue = Volley.newRequestQueue(
            Library.getInstance(),
            new HostHeaderHurlStack()
    );
    /**
     * Static but assigned in the constructor, so it stays null until getInstance first runs.
     */
    private static OkHttpClient okHttpClient;

    private ImageDownloader() {
        OkHttpClient.Builder okBuilder = new OkHttpClient().newBuilder();
        // Sets 60 s limits for connect, read and write, and allows retry on connection failure.
        okBuilder.connectTimeout(60, TimeUnit.SECONDS);
        okBuilder.readTimeout(60, TimeUnit.SECONDS);
        okBuilder.writeTimeout(60, TimeUnit.SECONDS);
        okBuilder.retryOnConnectionFailure(true);
        okHttpClient = okBuilder.build();
    }

    public static ImageDownloader getInstance() {
        if (instance == null) {
            instance = new ImageDownloader();
        }
        return instance;
    }

    public static void enqueue(Request<?> request, Object tag) {
        // A null tag keeps whatever tag the request already has.
        if (tag != null) request.setTag(tag);

        volleyQueue.add(request);
    }

    public static void cancelAll(Object tag) {
        volleyQueue.cancelAll(tag);
    }

    /**
     * Whether new requests resolve their host through HostResolver first.
     */
    public static boolean isHostResolveEnabled() {
        return cn.j.guang.library.net.HostResolver.isEnabled();
    }

    /**
     * 取消带有该 tag 的上传、下载请求
     */
    public void cancel(Object tag) {
        com.androidnetworking.a_2.a(tag);
    }

    /**
     * 按文件路径异步上传文件
     */
    public void uploadFile(Object tag, String path, String filePath, final DownloadCallback<String> finisher) throws Exception {
        // An empty path string is rejected with an exception rather than a callback error.
        if (TextUtils.isEmpty(filePath)) {
            throw new Exception("invalid param.");
        }

        File protFile = new File(filePath);
        uploadFileAsync(tag, path, protFile, finisher);
    }

    /**
     * 异步上传文件
     */
    public void uploadFileAsync(Object tag, String path, File file, final DownloadCallback<String> finisher) throws Exception {
        if (file == null) {
            throw new Exception("invalid param.");
        }

        // Wrapping the callback means metrics are reported under the upload path before the caller
        // is notified.
        final TrackingCallback<String> trackingCallback = new TrackingCallback<String>(path, finisher);

        // The file goes in the part named "Filedata". The progress, completion and error listeners
        // below all feed trackingCallback.
        com.androidnetworking.a_2.b(path).a(okHttpClient)
                .a(com.androidnetworking.b.e_2.HIGH)
                .a("Filedata", file)
                .a(tag)
                .a().a(new q() {

            @Override
            public void a(long bytesUploaded, long totalBytes) {
                trackingCallback.onProgress(bytesUploaded, totalBytes);
            }

        }).a(new p() {
            @Override
            public void a(String response) {
                trackingCallback.onComplete(response);
            }

            @Override
            public void a(com.androidnetworking.d.a_2 anError) {
                trackingCallback.onError(anError.c(), anError.e());
            }
        });
    }

    /**
     * 同步上传文件，在当前线程等待结果
     */
    public void uploadFileBlocking(Object tag, String path, File file, final DownloadCallback<String> finisher) throws Exception {
        // Waits on the calling thread until the request finishes. Every outcome, including a
        // thrown Throwable, reaches finisher through trackingCallback rather than as an exception.
        // Only a null file throws.
        if (file == null) {
            throw new Exception("invalid param.");
        }

        final TrackingCallback<String> trackingCallback = new TrackingCallback<String>(path, finisher);

        com.androidnetworking.b.a_2 anRequest = com.androidnetworking.a_2.b(path).a(okHttpClient)
                .a(com.androidnetworking.b.e_2.HIGH)
                .a("Filedata", file)
                .a(tag)
                .a().a(new q() {

                    @Override
                    public void a(long bytesUploaded, long totalBytes) {
                        trackingCallback.onProgress(bytesUploaded, totalBytes);
                    }

                });
        try {
            com.androidnetworking.b.b_2 anResp = anRequest.a();
            if (anResp.b()) {
                trackingCallback.onComplete(anResp.a());
            } else {
                com.androidnetworking.d.a_2 anError = anResp.c();
                trackingCallback.onError(anError.c(), anError.b());
            }
        } catch (Throwable throwable) {
            // Any throwable is reported as code -1 with the message "error".
            trackingCallback.onError(-1, "error");
        }
    }

    /**
     * 下载文件到下载目录下的临时文件
     */
    public void downloadFile(Object tag, String url, final DownloadCallback<File> finisher) {
        try {
            // Reports code -1 when no download directory is available, and -2 with the exception
            // text for any other failure thrown during setup.
            final File fileDir = StorageUtils.getFileDir(Library.getInstance(), "hers/download");
            if (fileDir == null) {
                finisher.onError(-1, "file null");
                return;
            }
            String path = fileDir.getAbsolutePath();
            ImageUtils.createNoMediaFile(path);

            //构建下载目标文件
            File tempFile = null;
            try {
                // Creates a unique "temp_…_handled" file in the directory. If creation fails, a
                // path generated from the URL is used instead.
                tempFile = File.createTempFile("temp_", "_handled", fileDir);
            } catch (IOException e) {
                e.printStackTrace();
                String filePath = ImageUtils.generateFilePath(url, "hers/download", false, 0);
                tempFile = new File(filePath);
            }

            downloadToFile(tag, url, tempFile, finisher);

        } catch (Exception e) {
            e.printStackTrace();
            finisher.onError(-2, "unknow error ->" + e.getMessage());
        }
    }

    /**
     * 异步下载文件到指定文件，失败时删除该文件
     */
    public void downloadToFile(Object tag, String url, final File file, final DownloadCallback<File> finisher) {
        // A null file returns without calling finisher, so the caller gets no callback at all.
        if (file == null) {
            return;
        }

        String dirPath = file.getParent();
        String fileName = file.getName();

        final TrackingCallback<File> trackingCallback = new TrackingCallback<File>(url, finisher);

        com.androidnetworking.a_2.a(url, dirPath, fileName)
                .a(okHttpClient)
                .a(com.androidnetworking.b.e_2.HIGH)
                .a(tag)
                .a().a(new com.androidnetworking.f.e_2() {

            @Override
            public void a(long bytesDownloaded, long totalBytes) {
                trackingCallback.onProgress(bytesDownloaded, totalBytes);
            }

        }).a(new com.androidnetworking.f.d_2() {
            @Override
            public void a() {
                trackingCallback.onComplete(file);
            }

            @Override
            public void a(com.androidnetworking.d.a_2 anError) {
                // The partly written file is deleted before the error is reported.
                FileUtils.deleteFile(file);
                trackingCallback.onError(anError.c(), anError.e());
            }
        });
    }

    public static com.android.volley.DefaultRetryPolicy defaultRetryPolicy() {
        if (defaultRetryPolicy == null) {
            // 15 s timeout, no retries, multiplier 1.0, built once and shared.
            defaultRetryPolicy = new com.android.volley.DefaultRetryPolicy(15 * 1000, 0, 1.0f);
        }
        return defaultRetryPolicy;
    }

    public static com.android.volley.DefaultRetryPolicy retryPolicy(int maxRetryTime) {
        // Volley grows the timeout by timeout × multiplier on each retry. Example: retryPolicy(2)
        // waits 2500, then 5000, then 10000 ms across its three attempts.
        return buildRetryPolicy(2500, maxRetryTime);
    }

    public static com.android.volley.DefaultRetryPolicy buildRetryPolicy(int timeout, int maxRetries) {
        return new com.android.volley.DefaultRetryPolicy(timeout, maxRetries, 1.0f);
    }

    /**
     * Wraps a caller's DownloadCallback: it records when a transfer starts and its total size,
     * then reports metrics on completion or error. The delegate may be null, in which case only
     * metrics are reported.
     */
    private static class TrackingCallback<T> implements DownloadCallback<T> {

        private long startTime;
        private long totalBytes;
        private String url;
        private DownloadCallback<T> delegate;

        public TrackingCallback(String url, DownloadCallback delegate) {
            this.url = url;
            // The raw DownloadCallback parameter is stored in a typed field, an unchecked
            // conversion.
            this.delegate = delegate;
        }

        @Override
        public void onStart() {
            startTime = System.currentTimeMillis();
            if (this.delegate != null) {
                this.delegate.onStart();
            }
        }

        @Override
        public void onProgress(long downloaded, long total) {
            // Transfers that never call onStart get their start time from the first progress event
            // that moved bytes. onStart then also notifies the delegate and stamps the time again.
            if (startTime == 0L) {
                if (downloaded > 0L) {
                    startTime = System.currentTimeMillis();
                    onStart();
                }
            }
            // The first positive total is kept, and later totals are ignored.
            if (this.totalBytes == 0L) {
                if (total > 0L) {
                    this.totalBytes = total;
                }
            }
            if (this.delegate != null) {
                this.delegate.onProgress(downloaded, total);
            }
        }

        @Override
        public void onComplete(T result) {
            // A null result reports nothing and does not notify the delegate.
            if (result == null) {
                return;
            }
            long elapsedTime = System.currentTimeMillis() - startTime;
            // For files, the total recorded from progress is reported, cast to int. For strings,
            // the byte length of the content in the platform charset is reported.
            if (result instanceof File) {
                AppMonitor.getInstance().getReporter().report(this.url, this.startTime, elapsedTime,
                        (int) this.totalBytes, 0);
            } else if (result instanceof String) {
                String content = (String) result;
                byte[] bytes = content.getBytes();
                AppMonitor.getInstance().getReporter().report(this.url, this.startTime, elapsedTime,
                        bytes.length, 0);
            }
            if (this.delegate != null) {
                this.delegate.onComplete(result);
            }
        }

        @Override
        public void onError(int code, String message) {
            // If no progress ever arrived, startTime is still 0, so the elapsed value equals the
            // current epoch time.
            long elapsedTime = System.currentTimeMillis() - startTime;
            // The size reported for an error is the byte length of its message, or 0 when the
            // message is empty.
            int length = !TextUtils.isEmpty(message) ? message.getBytes().length : 0;
            AppMonitor.getInstance().getReporter().report(this.url, this.startTime, elapsedTime,
                    length, code);

            if (this.delegate != null) {
                this.delegate.onError(code, message);
            }
        }
    }

}
