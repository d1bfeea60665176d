// Stand-in for the Fast Android Networking library: a request (multipart upload or file download) run on the OkHttp
// client it is given; listeners are called on the main thread.
package com.androidnetworking.b;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.f.d_2;
import com.androidnetworking.f.e_2;
import com.androidnetworking.f.p;
import com.androidnetworking.f.q;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class a_2 {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<Object, List<Call>> CALLS = new HashMap<>();
    private static OkHttpClient defaultClient;

    private final OkHttpClient client;
    private final Request.Builder request;
    private final Object tag;
    private final File target;
    private final Map<String, File> files;
    private q uploadProgress;
    private e_2 downloadProgress;

    private a_2(OkHttpClient client, String url, Object tag, Map<String, File> files, File target) {
        this.client = client != null ? client : defaultClient();
        this.request = new Request.Builder().url(url);
        this.tag = tag;
        this.files = files;
        this.target = target;
    }

    private static synchronized OkHttpClient defaultClient() {
        if (defaultClient == null) defaultClient = new OkHttpClient();
        return defaultClient;
    }

    /** Cancels the running requests made with the tag. */
    public static void cancel(Object tag) {
        List<Call> calls;
        synchronized (CALLS) {
            calls = CALLS.remove(tag);
        }
        if (calls != null) {
            for (Call c : calls) c.cancel();
        }
    }

    /** Sets the upload progress listener. */
    public a_2 a(q listener) {
        uploadProgress = listener;
        return this;
    }

    /** Sets the download progress listener. */
    public a_2 a(e_2 listener) {
        downloadProgress = listener;
        return this;
    }

    /** Sends the upload and hands the answer text to the listener. */
    public void a(final p listener) {
        enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(call);
                com.androidnetworking.d.a_2 err = failure(call, e);
                MAIN.post(() -> listener.a(err));
            }

            @Override
            public void onResponse(Call call, Response response) {
                done(call);
                try {
                    String body = response.body() == null ? "" : response.body().string();
                    if (response.isSuccessful()) {
                        MAIN.post(() -> listener.a(body));
                    } else {
                        com.androidnetworking.d.a_2 err = new com.androidnetworking.d.a_2(response.code(), body,
                                com.androidnetworking.d.a_2.SERVER_ERROR, null);
                        MAIN.post(() -> listener.a(err));
                    }
                } catch (IOException e) {
                    com.androidnetworking.d.a_2 err = failure(call, e);
                    MAIN.post(() -> listener.a(err));
                } finally {
                    response.close();
                }
            }
        });
    }

    /** Runs the upload on this thread. */
    public b_2 a() {
        Call call = newCall();
        try (Response response = call.execute()) {
            String body = response.body() == null ? "" : response.body().string();
            return response.isSuccessful() ? new b_2(body, null)
                    : new b_2(null, new com.androidnetworking.d.a_2(response.code(), body,
                    com.androidnetworking.d.a_2.SERVER_ERROR, null));
        } catch (IOException e) {
            return new b_2(null, failure(call, e));
        } finally {
            done(call);
        }
    }

    /** Starts the download; the listener hears when the file is complete. */
    public void a(final d_2 listener) {
        enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(call);
                com.androidnetworking.d.a_2 err = failure(call, e);
                MAIN.post(() -> listener.a(err));
            }

            @Override
            public void onResponse(Call call, Response response) {
                done(call);
                try {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        String text = body == null ? "" : body.string();
                        com.androidnetworking.d.a_2 err = new com.androidnetworking.d.a_2(response.code(), text,
                                com.androidnetworking.d.a_2.SERVER_ERROR, null);
                        MAIN.post(() -> listener.a(err));
                        return;
                    }
                    save(body);
                    MAIN.post(listener::a);
                } catch (IOException e) {
                    com.androidnetworking.d.a_2 err = failure(call, e);
                    MAIN.post(() -> listener.a(err));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void save(ResponseBody body) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("Can't create " + dir);
        final long total = body.contentLength();
        long done = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                if (downloadProgress != null) {
                    final long now = done;
                    MAIN.post(() -> downloadProgress.a(now, total));
                }
            }
        }
    }

    private com.androidnetworking.d.a_2 failure(Call call, IOException e) {
        return new com.androidnetworking.d.a_2(0, null,
                call.isCanceled() ? com.androidnetworking.d.a_2.CANCELLED : com.androidnetworking.d.a_2.CONNECTION_ERROR, e);
    }

    private void enqueue(Callback callback) {
        newCall().enqueue(callback);
    }

    private Call newCall() {
        if (files != null) request.post(progressBody(multipart()));
        Call call = client.newCall(request.build());
        if (tag != null) {
            synchronized (CALLS) {
                List<Call> list = CALLS.get(tag);
                if (list == null) CALLS.put(tag, list = new ArrayList<>());
                list.add(call);
            }
        }
        return call;
    }

    private void done(Call call) {
        if (tag == null) return;
        synchronized (CALLS) {
            List<Call> list = CALLS.get(tag);
            if (list != null && list.remove(call) && list.isEmpty()) CALLS.remove(tag);
        }
    }

    private RequestBody multipart() {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, File> e : files.entrySet()) {
            File file = e.getValue();
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            body.addFormDataPart(e.getKey(), file.getName(),
                    RequestBody.create(MediaType.parse(mime != null ? mime : "application/octet-stream"), file));
        }
        return body.build();
    }

    private RequestBody progressBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    private long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        if (uploadProgress != null) {
                            final long now = written;
                            MAIN.post(() -> uploadProgress.a(now, total));
                        }
                    }
                });
                body.writeTo(counting);
                counting.flush();
            }
        };
    }

    /** Builds a multipart upload. */
    public static class Upload {
        private final String url;
        private final Map<String, File> files = new LinkedHashMap<>();
        private OkHttpClient client;
        private Object tag;

        public Upload(String url) {
            this.url = url;
        }

        public Upload a(OkHttpClient client) { this.client = client; return this; }

        /**
         * The priority is dropped here, unlike the library, which orders its queued requests by
         * it.
         */
        public Upload a(com.androidnetworking.b.e_2 priority) { return this; }

        /** Adds a file part. */
        public Upload a(String key, File file) { files.put(key, file); return this; }

        public Upload a(Object tag) { this.tag = tag; return this; }

        /** Builds the request. */
        public a_2 a() { return new a_2(client, url, tag, files, null); }
    }

    /** Builds a download. */
    public static class Download {
        private final String url;
        private final File target;
        private OkHttpClient client;
        private Object tag;

        public Download(String url, String dirPath, String fileName) {
            this.url = url;
            this.target = new File(dirPath, fileName);
        }

        public Download a(OkHttpClient client) { this.client = client; return this; }

        /**
         * Drops the priority too, where the library would queue the download by it.
         */
        public Download a(com.androidnetworking.b.e_2 priority) { return this; }

        public Download a(Object tag) { this.tag = tag; return this; }

        /** Builds the request. */
        public a_2 a() { return new a_2(client, url, tag, null, target); }
    }
}
