/*
 * A Runnable run on PostStateManager's executor that sends each path in list order. For each index
 * it uses the batch already fetched in this run, else a prefetched entry, else it fetches a batch
 * for all paths synchronously. It then calls uploader.a with per-index completion and progress
 * handlers. cancel sets a flag that the cancellation checker, both handlers and notifyTokenFailure
 * read to stop listener calls, and it also cancels the Future.
 */
package cn.j.hers.business.util;

import android.os.Handler;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.network.HttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class UploadTask implements Runnable {
    private List<String> paths;
    private List<String> keys;
    private String mediaType;
    private com.qiniu.android.c.k uploader;
    private Handler handler;
    private PostStateManager.UploadListener listener;
    /**
     * Once true it stays true. Every listener path checks it before calling out.
     */
    private boolean cancelled;
    /**
     * Given to each upload's options so the uploader can poll whether this task was cancelled.
     */
    private com.qiniu.android.c.g_2 cancellationChecker = new com.qiniu.android.c.g_2() {
        @Override
        public boolean a() {
            return cancelled;
        }
    };
    private Future future;
    private PostStateManager manager;
    /**
     * Filled at most once per run by fetchUploadInfo and indexed by path position. It must hold at
     * least as many entries as there are paths.
     */
    private ArrayList<UploadInfo> uploadInfos;

    public UploadTask(PostStateManager manager, List<String> pathList, String mediaType,
                      PostStateManager.UploadListener listener) {
        this(manager, pathList, null, mediaType, listener);
    }

    public UploadTask(PostStateManager manager, List<String> pathList, List<String> keys, String mediaType,
                      PostStateManager.UploadListener listener) {
        this.manager = manager;
        this.paths = pathList;
        this.keys = keys;
        this.mediaType = mediaType;
        this.uploader = manager.getUploadManager();
        this.listener = listener;
        this.handler = manager.getMainHandler();
    }

    @Override
    public void run() {
        final int size = paths.size();
        for (int i = 0; i < size; ++i) {
            String path = paths.get(i);
            UploadInfo info = null;
            // Once a batch exists, every later index takes its batch entry, even when a prefetched
            // entry would be available.
            if (uploadInfos != null) {
                info = uploadInfos.get(i);
            } else {
                try {
                    // 先拿停留着的 token，没有则即时获取
                    info = manager.takeToken(path);
                    // 如果有keys，token就需要重新拿
                    if (info == null || !ListUtils.isEmpty(keys)) {
                        // Example: path 0 is a jpg and takes a prefetched entry, path 1 is a png,
                        // so takeToken returns null. A batch is then fetched for both paths and
                        // index 1 is used.
                        fetchUploadInfo();
                        info = uploadInfos.get(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyTokenFailure();
                    return;
                }
            }
            UploadCompletionHandler completionHandler = new UploadCompletionHandler(i, path, info, listener);
            com.qiniu.android.c.l uploadOptions = new com.qiniu.android.c.l(null, null, false,
                    new UploadProgressHandler(i, path, info, listener), cancellationChecker);
            uploader.a(path, info.key, info.token, completionHandler, uploadOptions);
        }
    }

    private void fetchUploadInfo() throws Exception {
        String url = manager.buildUploadUrl(paths, keys, mediaType);
        JSONObject object = HttpClient.getJsonSync(url);
        if (object == null) {
            // A null response or a null parse both become a bare Exception, which run turns into
            // notifyTokenFailure.
            throw new Exception();
        }
        Logger.logInfo("requestGetSync", object.toString());
        uploadInfos = manager.parseUploadInfo(object);
        if (uploadInfos == null) {
            throw new Exception();
        }
    }

    private void notifyTokenFailure() {
        // Posting to the main-looper handler makes the failure calls run on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A cancel interrupts the token fetch; like the handlers, it gets no failure then.
                if (cancelled) {
                    return;
                }
                for (int i = 0, size = paths.size(); i < size; ++i) {
                    listener.onUploadFailure(i, paths.get(i), new UploadInfo(), "服务器获取token失败！");
                }
            }
        });
    }

    public void cancel() {
        // The flag is set before cancelling the Future. future.cancel(true) interrupts the
        // executor thread if the task is running, or keeps it from starting if it is still queued.
        cancelled = true;
        if (future != null) {
            future.cancel(true);
        }
    }

    public void setFuture(Future future) {
        this.future = future;
    }

    /**
     * Reports the end of one upload. startTime is taken when the handler is built, just before the
     * upload is started, and the logged duration is in whole seconds, so 2500 ms logs as 2.
     */
    public class UploadCompletionHandler implements com.qiniu.android.c.h {
        private int index;
        private String path;
        private PostStateManager.UploadListener listener;
        private long startTime;
        private UploadInfo uploadInfo;

        public UploadCompletionHandler(int index, String path, UploadInfo info, PostStateManager.UploadListener listener) {
            this.index = index;
            this.path = path;
            this.uploadInfo = info;
            this.listener = listener;
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void a(String key, com.qiniu.android.b.h info, JSONObject response) {
            Logger.logInfo("MyUpCompletionHandler", "complete:" + key + "--" + "ResponseInfo" + info);
            if (cancelled) {
                return;
            }
            // On success, progress 1.00 is sent before onUploadSuccess, which carries finalUrl
            // from the UploadInfo. The other checks run in the order written, the first true one
            // picks the reason, and none true gives the generic reason.
            if (info.d()) {
                listener.onUploadProgress(index, path, uploadInfo, 1.00);
                listener.onUploadSuccess(index, path, uploadInfo, uploadInfo.finalUrl);
                long duration = (System.currentTimeMillis() - startTime) / 1000;
                Logger.logVerbose("MyUpCompletionHandler", path + ", duration=" + duration + " s");
            } else if (info.c()) {
                listener.onUploadFailure(index, path, uploadInfo, "请求被取消");
            } else if (info.e()) {
                listener.onUploadFailure(index, path, uploadInfo, "本地网络错误");
            } else if (info.i()) {
                listener.onUploadFailure(index, path, uploadInfo, "地址错误400-500");
            } else if (info.f()) {
                listener.onUploadFailure(index, path, uploadInfo, "服务器错误500+");
            } else {
                listener.onUploadFailure(index, path, uploadInfo, "请求失败");
            }
        }
    }


    /**
     * Forwards each progress value for its index and path, and stops forwarding once the task is
     * cancelled.
     */
    public class UploadProgressHandler implements com.qiniu.android.c.i {
        private int index;
        private String path;
        private PostStateManager.UploadListener listener;
        private UploadInfo uploadInfo;

        public UploadProgressHandler(int index, String path, UploadInfo info, PostStateManager.UploadListener listener) {
            this.index = index;
            this.path = path;
            this.uploadInfo = info;
            this.listener = listener;
        }

        @Override
        public void a(String key, double percent) {
            Logger.logInfo("ProgressHandler", "progress:" + key + "--" + "%" + percent);
            if (cancelled) {
                return;
            }
            listener.onUploadProgress(index, path, uploadInfo, percent);
        }
    }
}
