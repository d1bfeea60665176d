// Stand-in for the Qiniu upload SDK: the cloud store can't be reached from here. A token that is an http address (as the server stand-in's
// getUploadInfo hands out) takes the file by PUT there, chunk by chunk (with progress and cancel checks); any other token ends in a
// network error. Results come on the main thread.
package com.qiniu.android.c;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class k {
    private final a_2 config;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "qiniu-upload");
        t.setDaemon(true);
        return t;
    });

    public k(a_2 config) {
        this.config = config;
    }

    /** Uploads the file under the key with the upload token. */
    public void a(String filePath, String key, String token, h completion, l options) {
        worker.execute(() -> {
            com.qiniu.android.b.h info;
            JSONObject response = null;
            try {
                info = store(filePath, key, token, options);
                if (info.d()) {
                    // Only the key goes in here, where the Qiniu SDK hands over the JSON body its
                    // server returned.
                    response = new JSONObject().put("key", key);
                }
            } catch (IOException | JSONException e) {
                info = new com.qiniu.android.b.h(com.qiniu.android.b.h.NETWORK_ERROR, e.toString());
            }
            final com.qiniu.android.b.h result = info;
            final JSONObject body = response;
            if (completion != null) main.post(() -> completion.a(key, result, body));
        });
    }

    private com.qiniu.android.b.h store(String filePath, String key, String token, l options) throws IOException {
        if (TextUtils.isEmpty(token)) {
            return new com.qiniu.android.b.h(401, "no upload token");
        }
        File src = filePath == null ? null : new File(filePath);
        if (src == null || !src.isFile()) {
            return new com.qiniu.android.b.h(com.qiniu.android.b.h.INVALID_ARGUMENT, "no file " + filePath);
        }
        if (!token.startsWith("http")) {
            return new com.qiniu.android.b.h(com.qiniu.android.b.h.NETWORK_ERROR, "the cloud store can't be reached");
        }
        long total = src.length();
        long done = 0;
        byte[] buf = new byte[Math.max(8 * 1024, config.chunkSize)];
        java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL(token).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setFixedLengthStreamingMode(total);
        try (InputStream in = new FileInputStream(src); OutputStream out = put.getOutputStream()) {
            int n;
            while ((n = in.read(buf)) != -1) {
                if (options != null && options.cancellationSignal != null && options.cancellationSignal.a()) {
                    out.close();
                    return new com.qiniu.android.b.h(com.qiniu.android.b.h.CANCELLED, "cancelled");
                }
                out.write(buf, 0, n);
                done += n;
                if (options != null && options.progressHandler != null && total > 0) {
                    final double percent = (double) done / total;
                    main.post(() -> options.progressHandler.a(key, percent));
                }
            }
        }
        return new com.qiniu.android.b.h(put.getResponseCode(), null);
    }
}
