/*
 * Holds upload state as a lazily built singleton. It owns a single-thread executor, a main-looper
 * Handler, the uploadManager object from initUploadManager, and a list of prefetched image
 * UploadInfo entries. Each upload method wraps its paths in an UploadTask, submits it so tasks run
 * one after another, and gives the task its Future so cancel can reach it. UploadTask then takes a
 * token with takeToken, or fetches a batch through buildUploadUrl and parseUploadInfo.
 * prefetchTokens refills the list in the background from the server.
 */
package cn.j.hers.business.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.j.guang.library.net.HostResolver;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.StorageUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.network.HttpClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostStateManager {
    private static PostStateManager instance;

    /**
     * Core and maximum size are both 1 and the deque is unbounded, so submitted tasks queue and
     * run strictly in order. The 3-second keep-alive only affects threads above the core size, so
     * the one thread stays alive.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 3, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>());
    private com.qiniu.android.c.k uploadManager;
    private Handler mainHandler;
    /**
     * Entries are consumed front-first by takeToken and filled by the prefetchTokens response.
     */
    private ArrayList<UploadInfo> pendingTokens = new ArrayList<UploadInfo>();

    private PostStateManager() {
        initUploadManager();

        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static PostStateManager getInstance() {
        if (instance == null) {
            instance = new PostStateManager();
        }
        return instance;
    }

    /**
     * Drops only the reference. The next getInstance builds a new manager with a fresh executor,
     * Handler and empty token list.
     */
    public static void release() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * One shared field, so overlapping markStart calls overwrite each other and markEnd measures
     * from the latest one.
     */
    private long startTime;

    /** Marks the start of a logged send; markEnd logs the time it took. */
    public void markStart() {
        startTime = System.currentTimeMillis();
    }

    public void markEnd() {
        Logger.logInfo("post_upload", "took " + (System.currentTimeMillis() - startTime) + " ms");
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public com.qiniu.android.c.k getUploadManager() {
        return uploadManager;
    }

    /**
     * Replaces the uploadManager field. Existing UploadTasks keep the object they copied in their
     * constructor.
     */
    public void refreshUploadManager() {
        initUploadManager();
    }

    private void initUploadManager() {
        // The cache directory is passed to the com.qiniu.android.c.a.a_2 constructor. If that
        // throws IOException, a null is handed to the builder instead.
        File root = StorageUtils.getCacheDir(JcnBizApplication.getInstance(), "hers/video_chunk");
        String path = root.getAbsolutePath();
        com.qiniu.android.c.a.a_2 recorder = null;
        try {
            recorder = new com.qiniu.android.c.a.a_2(path);
        } catch (IOException e) {
            e.printStackTrace();
            recorder = null;
        }
        // The key generator joins the key, "_._" and the reversed absolute path. For example, key
        // k1 with file /a/b gives k1_._b/a/.
        com.qiniu.android.c.c_2 keyGen = new com.qiniu.android.c.c_2() {
            @Override
            public String a(String key, File file) {
                String dirPath = file.getAbsolutePath();
                dirPath = new StringBuffer(dirPath)
                        .reverse().toString();
                return key  + "_._" + dirPath;
            }
        };
        com.qiniu.android.c.a_2 config = new com.qiniu.android.c.a_2.a_3()
                .a(1024 * 256)
                .b(1024 * 512)
                .c(5)
                .d(60)
                .a(recorder)
                .a(recorder, keyGen)
                .a(com.qiniu.android.a.b_2.a)
                .a();
        if (HostResolver.isPreferred()) {
            config.l = null;
        }
        uploadManager = new com.qiniu.android.c.k(config);
    }


    public synchronized void prefetchTokens() {
        int preNum = 8;
        final int tokensNum = 8;
        // With 8 or more entries waiting, no request is made. Otherwise a full batch of 8 is asked
        // for, even if only one is missing.
        if (pendingTokens.size() >= preNum) {
            // 如果已经有大于等于8个准备好了暂时就不用多拿了
            return;
        }
        StringBuilder suffixes = new StringBuilder();
        for (int i = 0; i < tokensNum; i++) {
            // Builds eight jpg entries, then drops the trailing comma, giving jpg,jpg,... with 7
            // commas.
            suffixes.append("jpg").append(",");
        }
        if (suffixes.length() > 0) {
            suffixes.deleteCharAt(suffixes.length() - 1);
        }
        String url = AppConfig.forumUrl + "/api/getUploadInfo?mimeType=image&suffixes=" + suffixes.toString();
        HttpClient.postJson(url, (JSONObject) null, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // A parse returning null leaves the list unchanged, and request errors are
                // ignored, so prefetching failures surface later as a null from takeToken.
                handleUploadInfo((JSONObject) response);
            }

            public void handleUploadInfo(JSONObject response) {
                ArrayList<UploadInfo> infoList = parseUploadInfo(response);
                if (!ListUtils.isEmpty(infoList)) {
                    pendingTokens.addAll(infoList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, (Object) null);
    }

    public synchronized void clearTokenCache() {
        if (!ListUtils.isEmpty(pendingTokens)) {
            pendingTokens.clear();
        }
    }

    /**
     * Only paths whose extension is exactly jpg or jpeg, case-sensitive, get a prefetched entry.
     * Any other extension, or an empty list, returns null, and the caller must fetch.
     */
    public synchronized UploadInfo takeToken(String path) {
        String ext = FileUtils.getExtension(new File(path));
        if (!"jpg".equals(ext) && !"jpeg".equals(ext)) {
            return null;
        }
        if (pendingTokens.size() == 0) {
            return null;
        }
        return pendingTokens.remove(0);
    }

    public UploadTask uploadImages(List<String> pathList, UploadListener listener) {
        return uploadImages(pathList, null, listener);
    }

    public UploadTask uploadImages(List<String> pathList, List<String> keys, UploadListener listener) {
        // keys may be null. UploadTask treats null or empty keys the same way.
        UploadTask task = new UploadTask(this, pathList, keys, "image", listener);
        Future future = executor.submit(task);
        task.setFuture(future);
        return task;
    }

    public UploadTask uploadAudio(List<String> pathList, UploadListener listener) {
        UploadTask task = new UploadTask(this, pathList, "audio", listener);
        Future future = executor.submit(task);
        task.setFuture(future);
        return task;
    }

    public UploadTask uploadVideo(List<String> pathList, UploadListener listener) {
        UploadTask task = new UploadTask(this, pathList, "video", listener);
        Future future = executor.submit(task);
        task.setFuture(future);
        return task;
    }

    public UploadTask uploadWithMimeType(List<String> paths, UploadListener listener, String mimeType) {
        UploadTask task = new UploadTask(this, paths, mimeType, listener);
        Future future = executor.submit(task);
        task.setFuture(future);
        return task;
    }

    /**
     * preId and mimeType are top-level values copied into every item. optString gives "" for a
     * missing key, token or finalUrl. The method returns null, not an empty list, when items is
     * absent or empty.
     */
    public ArrayList<UploadInfo> parseUploadInfo(JSONObject response) {
        String preId = response.optString("preId");
        String mimeType = response.optString("mimeType");
        JSONArray items = response.optJSONArray("items");
        if (items == null || items.length() == 0) {
            return null;
        }
        ArrayList<UploadInfo> infoList = new ArrayList<UploadInfo>();
        int len = items.length();
        for (int i = 0; i < len; ++i) {
            UploadInfo info = new UploadInfo();
            JSONObject json = items.optJSONObject(i);
            info.preId = preId;
            info.key = json.optString("key");
            info.token = json.optString("token");
            info.finalUrl = json.optString("finalUrl");
            info.mimeType = mimeType;
            infoList.add(info);
        }
        return infoList;
    }

    public String buildUploadUrl(List<String> pathList, List<String> keys, String mimeType) {
        String preUrl = AppConfig.forumUrl + "/api/getUploadInfo?mimeType=";
        String url = null;
        // mimeType must be non-null. dramamp4 sends its own name but takes video defaults for
        // suffixes, and any unknown type is sent as other. Example: image with paths a.png and b
        // gives mimeType=image&suffixes=png,jpg.
        if (mimeType.equals("image")) {
            url = preUrl + "image" + "&suffixes=" + buildSuffixes(pathList, mimeType);
        } else if (mimeType.equals("video")) {
            url = preUrl + "video" + "&suffixes=" + buildSuffixes(pathList, mimeType);
        } else if (mimeType.equals("dramamp4")) {
            url = preUrl + "dramamp4" + "&suffixes=" + buildSuffixes(pathList, "video");
        } else if (mimeType.equals("audio")) {
            url = preUrl + "audio" + "&suffixes=" + buildSuffixes(pathList, mimeType);
        } else {
            url = preUrl + "other" + "&suffixes=" + buildSuffixes(pathList, mimeType);
        }

        StringBuilder newUrl = new StringBuilder(url);
        // Null or empty keys add nothing. Otherwise keys k1 and k2 append &keys=k1,k2.
        if (!ListUtils.isEmpty(keys)) {
            newUrl.append("&keys=");
            for (String key : keys) {
                newUrl.append(key + ",");
            }
            if (newUrl.length() > 0 && newUrl.charAt(newUrl.length() - 1) == ',') {
                newUrl.deleteCharAt(newUrl.length() - 1);
            }
        }
        return newUrl.toString();
    }

    private String buildSuffixes(List<String> pathList, String mimeType) {
        StringBuilder suffixes = new StringBuilder();
        for (int i = 0, size = pathList.size(); i < size; i++) {
            // Each path gives one suffix in list order, so the server sees one entry per path.
            String ext = FileUtils.getExtension(pathList.get(i));
            if (TextUtils.isEmpty(ext)) {
                if (mimeType.equals("image")) {
                    ext = "jpg";
                } else if (mimeType.equals("video")) {
                    ext = "mp4";
                } else if (mimeType.equals("audio")) {
                    ext = "amr";
                } else {
                    // Types without a default keep an empty suffix. Two such paths give a single
                    // comma, and the trailing-comma trim then leaves an empty string.
                    ext = "";
                }
            }
            suffixes.append(ext).append(",");
        }
        if (suffixes.length() > 0 && suffixes.charAt(suffixes.length() - 1) == ',') {
            suffixes.deleteCharAt(suffixes.length() - 1);
        }
        return suffixes.toString();
    }

    /**
     * pos is the index of the path in the list passed to the upload method. The same index is used
     * for progress, success and failure calls.
     */
    public interface UploadListener {
        void onUploadProgress(int pos, String path, UploadInfo info, double progress);

        void onUploadSuccess(int pos, String path, UploadInfo info, String finalUrl);

        void onUploadFailure(int pos, String path, UploadInfo info, String reason);
    }
}
