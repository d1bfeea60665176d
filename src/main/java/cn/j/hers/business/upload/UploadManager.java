/*
 * Runs grouped image uploads for a post: taskMap holds one UploadResult per key from
 * UrlSigner.getClassHash, and each group holds ImageUploadItem parts. startPostTask creates or
 * resets a group and sets its listener, uploadImage adds parts, and startUpload starts a
 * PostUploadThread. That thread walks the given paths in order, queues each part on the shared
 * RequestQueue and waits on a lock until requestListener reports success or failure. A
 * Timer-driven NetworkCheckTask re-queues parts in state 0 or 7. Listener events go to the main
 * looper through mainHandler, which init creates. File, record and video requests run their own
 * task objects instead.
 */
package cn.j.hers.business.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.transfer.core.ImageUploadItem;
import cn.j.hers.business.transfer.core.ImageUploadListener;
import cn.j.hers.business.transfer.core.PartListener;
import cn.j.hers.business.transfer.core.RequestQueue;
import cn.j.hers.business.transfer.core.UploadResult;
import cn.j.hers.business.transfer.upload.RecordUploadTask;
import cn.j.hers.business.transfer.upload.ShareImageUploadTask;
import cn.j.hers.business.transfer.upload.UploadTask;
import cn.j.hers.business.transfer.upload.VideoUploadTask;
import cn.j.hers.business.util.PostStateManager;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.RecordInfo;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.model.post.VideoEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p/>
 * 异步实现
 */

public class UploadManager {

    /**
     * Created lazily by getInstance and dropped by release.
     */
    private static UploadManager instance;
    private final String tag = getClass().getSimpleName();

    /**
     * Builds the manager on first call and returns that same object until release clears the
     * field.
     */
    public static UploadManager getInstance() {
        if (null == instance) {
            instance = new UploadManager();
        }
        return instance;
    }

    /**
     * After this, the next getInstance builds a new manager with an empty taskMap and no queue, so
     * init has to run again before anything is queued.
     */
    public static void release() {
       if (null != instance) {
           instance = null;
       }
        PostStateManager.release();
    }

    /**
     * 每个页面的上传任务
     * key=post.contextKey -> postTask{}
     */
    private final HashMap<Integer, UploadResult> taskMap = new HashMap<>();
    /**
     * Null until init runs; enqueueRequest depends on it.
     */
    private RequestQueue uploadQueue;

    /**
     * Volatile because requestListener callbacks read it while startUpload replaces it and
     * stopPostTask or cancelPostTask clear it.
     */
    private volatile PostUploadThread uploadThread;
    private Handler mainHandler;
    /**
     * A non-null timerTask means a network watch is running; startNetworkWatch and
     * stopNetworkWatch keep both fields set or both null.
     */
    private Timer timer;
    private TimerTask timerTask;

    private UploadManager() {
    }

    /**
     * Idempotent: only the first call, with uploadQueue still null, creates the queue and the
     * main-thread handler.
     */
    public synchronized void init() {
        if (uploadQueue == null) {
            uploadQueue = createQueue();
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * The queue is started here, so callers receive one that is already running.
     */
    private RequestQueue createQueue() {
        RequestQueue queue = new RequestQueue();
        queue.start();
        return queue;
    }

    /**
     * State 1 is set before the add so that PostUploadThread (case 1 waits) and NetworkCheckTask
     * (which only picks 0 or 7) do not queue the same part twice.
     */
    private void enqueueRequest(ImageUploadItem request) {
        request.setState(1);
        uploadQueue.add(request);
    }

    /**
     * The network watch is stopped first so its timer does not re-queue parts while the new thread
     * walks them. The group for this key must already exist, or the thread logs and exits without
     * uploading.
     */
    public void startUpload(Context context, List<String> paths) {
        int key = UrlSigner.getClassHash(context);
        stopNetworkWatch();
        uploadThread = new PostUploadThread();
        uploadThread.submit(key, paths);
    }

    /**
     * Same as createFileRequestWithExtra with a null extra.
     */
    public UploadTask createFileRequest(int type, String path, UploadCallback<String> callback) {
        return createFileRequestWithExtra(type, path, null, callback);
    }

    /**
     * Type 9 selects ShareImageUploadTask, the only branch that receives extra. The task is
     * started with execute(false) before it is returned.
     */
    public UploadTask createFileRequestWithExtra(int type, String path, String extra, UploadCallback<String> callback) {
        UploadTask task;
        if (type == 9) {
            task = new ShareImageUploadTask(path, extra, callback);
        } else {
            task = new UploadTask(type, path, callback);
        }
        task.execute(false);
        return task;
    }

    /**
     * Starts the record task with execute(false) and returns it.
     */
    public RecordUploadTask createRecordRequest(RecordInfo info, UploadCallback<RecordInfo> callback) {
        RecordUploadTask task = new RecordUploadTask(info, callback);
        task.execute(false);
        return task;
    }

    /**
     * Starts the video task with execute(false) and returns it.
     */
    public VideoUploadTask createVideoRequest(VideoEntity entity, UploadCallback<VideoEntity> callback) {
        VideoUploadTask task = new VideoUploadTask(entity, callback);
        task.execute(false);
        return task;
    }

    /**
     * 批量处理上传
     * 如果已存在任务，状态不同时先清理再更新状态
     * 如果不存在任务，新建任务
     * 最后设置 listener
     */
    public void startPostTask(Context context, int state, ImageUploadListener listener) {
        // init runs first so the queue and handler exist before any part is queued or dispatched.
        // With the same state, the existing parts are kept and only the listener is replaced:
        // startPostTask(ctx, 0, a) then startPostTask(ctx, 0, b) keeps the group and sets b.
        init();
        int key = UrlSigner.getClassHash(context);
        UploadResult task = getPostTask(key);
        if (task == null) {
            task = createPostTask(state, key);
        } else {
            int oldState = task.getState();
            if (oldState != state) {
                task.clearIfIdle();
                task.setState(state);
            }
        }
        task.setListener(listener);
    }

    /**
     * 批量处理停止
     * 1. 查找任务
     * 2. 如果匹配 listener，停止上传线程
     * 3. 移除listener 并移除任务
     */
    public void stopPostTask(Context context, ImageUploadListener listener) {
        // The identity check means a caller whose listener is not the one stored on the group
        // changes nothing. The thread is cancelled and the watch stopped before the listener is
        // cleared and the group removed, so no worker keeps queuing parts of a removed group.
        int key = UrlSigner.getClassHash(context);
        UploadResult task = getPostTask(key);
        if (task != null && task.getListener() == listener) {
            if (uploadThread != null && uploadThread.isAlive()) {
                uploadThread.cancel();
                uploadThread = null;
            }
            stopNetworkWatch();
            task.setListener(null);
            removePostTask(task);
        }
    }

    /**
     * Unlike stopPostTask, the group and its listener stay in taskMap; only its parts are
     * cancelled and removed, so a later startUpload with the same key still finds the group.
     */
    public void cancelPostTask(Context context, ImageUploadListener listener) {
        int key = UrlSigner.getClassHash(context);
        UploadResult task = getPostTask(key);
        if (task != null && task.getListener() == listener) {
            if (uploadThread != null && uploadThread.isAlive()) {
                uploadThread.cancel();
                uploadThread = null;
            }
            stopNetworkWatch();
            cancelAllRequests(task);
        }
    }

    /**
     * 上传一张图片
     */
    public void uploadImage(Context context, LvjingImageEntity image) {
        // Starts the watch with this key only if no watch is running; an existing one keeps the
        // key it was started with.
        final int key = UrlSigner.getClassHash(context);
        startNetworkWatch(key);

        // The preferred path is compared with each part's key, while the uuid tag identifies the
        // same image even after its path changes.
        String selected = image.getPreferedPath();
        String requestTag = image.uuid;

        // 查找已有请求
        synchronized (taskMap) {
            // 发贴时候 必定存在 UploadResult
            UploadResult result = getPostTask(key);
            // Nothing is created when no group exists. With a group: no part for the tag creates
            // one; the same path and not cancelled returns; the same path but cancelled creates a
            // new one; a different path cancels the old part and creates a new one.
            if (result != null) {
                ImageUploadItem request = findRequestByTag(result, requestTag);
                if (request == null) {
                    // new
                } else if (request.getKey().equals(selected)) {
                    if (request.isCanceled()) {
                        // canceled 原来的请求，发新的请求
                    } else {
                        // 已经发送了，不再发送
                        return;
                    }
                } else {
                    cancelRequest(request);
                    // 取消掉旧的请求，发新的请求
                }
                // The new part only joins the group here; it is queued later by PostUploadThread
                // or NetworkCheckTask. The tag is set while the taskMap lock is still held, so tag
                // lookups never see it untagged.
                ImageUploadItem req = createUploadRequest(selected, result, requestListener);
                req.setTag(image.uuid);
            }
        }
    }

    /**
     * Each image goes through uploadImage in list order, with the same de-duplication.
     */
    public void uploadImages(Context context, ArrayList<LvjingImageEntity> images) {

        for (LvjingImageEntity image : images) {
            uploadImage(context, image);
        }
    }

    /**
     * 取消选择的图片
     */
    public void cancelImageUpload(Context context, LvjingImageEntity image) {
        // Looks up the part by the image's current preferred path, so a part created under an
        // earlier path is not found.
        int key = UrlSigner.getClassHash(context);
        cancelPostRequest(key, image.getPreferedPath());
    }

    /**
     * Puts the group under contextKey, replacing any group already stored for that key.
     */
    private UploadResult createPostTask(int state, int contextKey) {
        UploadResult task = new UploadResult();
        task.setState(state);
        task.setTotal(contextKey);
        synchronized (taskMap) {
            taskMap.put(contextKey, task);
        }
        return task;
    }

    /**
     * The containsKey and get pair runs under the lock so another thread cannot remove the entry
     * between the two calls.
     */
    private UploadResult getPostTask(int key) {
        synchronized (taskMap) {
            if (taskMap.containsKey(key)) {
                return taskMap.get(key);
            } else {
                return null;
            }
        }
    }

    /**
     * Parts are cancelled before the group leaves the map; values().remove drops the first entry
     * that maps to this group object.
     */
    private void removePostTask(UploadResult task) {
        synchronized (taskMap) {
            cancelAllRequests(task);
            taskMap.values().remove(task);
        }
    }

    /**
     * When removeFromGroup reports a removal, i is stepped back so the element that moves into
     * slot i is not skipped if the removal shrinks this list.
     */
    private void cancelAllRequests(UploadResult result) {
        if (result == null) {
            return;
        }

        synchronized (taskMap) {
            ArrayList<ImageUploadItem> list = result.getParts();
            for (int i = 0; i < list.size(); i++) {
                ImageUploadItem req = list.get(i);
                req.cancel();// 标记请求状态为 cancelled
                if (req.removeFromGroup()) {
                    i--;
                }
            }
        }
    }

    /**
     * The listener is set before the part joins the group; with a null group the part is returned
     * without joining one.
     */
    private ImageUploadItem createUploadRequest(String path, UploadResult group, PartListener listener) {
        ImageUploadItem req = new ImageUploadItem(path, group);
        req.setListener(listener);
        // 加入请求组
        synchronized (taskMap) {
            if (group != null) {
                group.addPart(req);
            }
        }
        return req;
    }

    /**
     * 从请求组中找到对应的请求
     */
    private ImageUploadItem findRequest(UploadResult group, String key) {
        // Matches on getKey, the path, and returns the first match.
        synchronized (taskMap) {
            if (group == null) {
                return null;
            }

            for (ImageUploadItem request : group.getParts()) {
                if (request.getKey().equals(key)) {
                    return request;
                }
            }

            return null;
        }
    }

    /**
     * tag is dereferenced, so it must not be null; a part whose tag is null simply does not match.
     */
    private ImageUploadItem findRequestByTag(@NonNull UploadResult group, String tag) {
        synchronized (taskMap) {
            for (ImageUploadItem request : group.getParts()) {
                if (tag.equals((String) request.getTag())) {
                    return request;
                }
            }
            return null;
        }
    }

    /**
     * A null request is ignored; otherwise it is marked cancelled and then taken out of its group.
     */
    public void cancelRequest(ImageUploadItem request) {
        synchronized (taskMap) {
            if (request != null) {
                request.cancel();
                request.removeFromGroup();
            }
        }
    }

    /**
     * The whole lookup and removal hold the lock; the nested getPostTask and findRequest take the
     * same monitor again, which Java allows.
     */
    private void cancelPostRequest(int contextKey, String requestKey) {
        synchronized (taskMap) {
            UploadResult group = getPostTask(contextKey);
            if (group == null) {
                return;
            }

            ImageUploadItem req = findRequest(group, requestKey);
            if (req != null) {
                req.cancel();
                req.removeFromGroup();
            }
        }
    }

    /**
     * includeError true queues without asking canRetry: PostUploadThread passes true and
     * NetworkCheckTask passes false, so the timer queues a part only when canRetry agrees.
     */
    private boolean tryEnqueue(ImageUploadItem request, boolean includeError) {
        if (includeError || request.canRetry()) {
            enqueueRequest(request);
            return true;
        }
        return false;
    }

    /**
     * The first check runs after 5000 ms and then every 3000 ms. Only one watch exists at a time.
     */
    private void startNetworkWatch(int key) {
        if (timerTask == null) {
            timerTask = new NetworkCheckTask(key);
            timer = new Timer();
            timer.scheduleAtFixedRate(timerTask, 5000, 3000);
        }
    }

    /**
     * Both fields are nulled so the next startNetworkWatch builds a fresh Timer, since a cancelled
     * Timer cannot take new tasks.
     */
    private void stopNetworkWatch() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 检测网络状态，如果网络可用，重新提交 error ，pending 的请求
     */
    private class NetworkCheckTask extends TimerTask {
        /**
         * Holds the group key passed to startNetworkWatch.
         */
        int taskType;

        public NetworkCheckTask(int type) {
            this.taskType = type;
        }

        /**
         * Runs on the Timer thread. Any tick where the network is unavailable or not stable is
         * skipped, so parts wait for a later tick.
         */
        @Override
        public void run() {
            // 网络可用且稳定时，重新提交失败或未发送的请求
            if (!NetworkUtils.isNetworkAvailable(JcnBizApplication.getContext())) {
                return;
            }
            boolean stable = NetworkUtils.isNetworkStable(JcnBizApplication.getContext());
            if (!stable) {
                // 网络连接不稳定
                return;
            }

            synchronized (taskMap) {
                UploadResult task = getPostTask(taskType);
                if (task == null) {
                    return;
                }

                for (ImageUploadItem request : task.getParts()) {

                    int state = request.getState();
                    // Only states 0 and 7 are retried; enqueueRequest moves a part to 1, so later
                    // ticks skip it while it is in flight.
                    if (state == 0 || 7 == state) {
                        tryEnqueue(request, false);
                    }

                }
            }
        }
    }

    /**
     * 批量处理请求事件, 统一接收，统一发送
     */
    private class PostUploadThread extends Thread {

        /**
         * run holds this monitor for its whole loop and releases it only inside wait, so
         * notifySuccess and notifyFailure can enter only while run is waiting.
         */
        private final byte[] lock = new byte[0];

        private int postType;

        /**
         * Upload order follows this list; its index feeds setCompletedCount.
         */
        private List<String> pendingPaths = new ArrayList<>();
        /**
         * Volatile because callback threads compare against it to drop events from parts other
         * than the one being waited on.
         */
        private volatile ImageUploadItem currentRequest;
        private UploadResult postTask = null;
        /**
         * Checked by the interrupt handlers and by every posted runnable, so no listener event is
         * delivered after cancel.
         */
        private volatile boolean cancelled = false;

        public PostUploadThread() {
        }

        /**
         * Must be called once per thread, since start throws IllegalThreadStateException on a
         * second call.
         */
        public void submit(int type, List<String> paths) {
            this.postType = type;
            this.pendingPaths.addAll(paths);
            start();
        }

        /**
         * interrupt() 只有在线程处于 wait() 或 sleep() 时才会抛出 InterruptedException，
         * 此时线程的状态
         * 1. TIMED_WAITING
         * 2. WAITING
         * <p>
         * RUNNABLE 状态下调用 interrupt 只是标记状态，并不会真正的抛出异常
         */
        public void cancel() {
            // The flag is set before interrupt so the catch blocks see it and return instead of
            // retrying the same index.
            this.cancelled = true;
            interrupt();
        }

        public ImageUploadItem getCurrentRequest() {
            return currentRequest;
        }

        /**
         * This is the total number of paths submitted, not the number still left.
         */
        public int getPendingCount() {
            if (pendingPaths == null) {
                return 0;
            }
            return pendingPaths.size();
        }

        @Override
        public void run() {
            // For each path the completed count is set to its index first: with three paths, the
            // second part reports completedCount 1.
            synchronized (lock) {
                postTask = getPostTask(postType);
                if (postTask == null) {
                    Logger.logVerbose(tag, "can't find postTask.");
                    return;
                }
                for (int index = 0, N = pendingPaths.size(); index < N; index++) {
                    postTask.setCompletedCount(index);
                    Logger.logInfo(tag, "PostUploadAction#" + getId() + ": index=" + index);

                    String selectedPath = pendingPaths.get(index);
                    // Reuses a part uploadImage already made for this path; otherwise one is made
                    // here.
                    currentRequest = findRequest(postTask, selectedPath);
                    if (currentRequest == null) {
                        currentRequest = createUploadRequest(selectedPath, postTask, requestListener);
                        Logger.logWarn(tag, "UploadRequest created on sendAction.");
                    }
                    int state = currentRequest.getState();
                    Logger.logInfo(tag, "PostUploadAction#" + getId() + ": req_state=" + state);
                    switch (state) {
                        case 0:
                        case 7:
                            // Passing true skips canRetry, so the part is queued even after a
                            // failure, and the thread then waits for a success or failure notify.
                            boolean enqueued = tryEnqueue(currentRequest, true);
                            if (enqueued) {
                                // 入队后等待回调
                                try {
                                    Logger.logInfo(tag, "PostUploadAction#" + getId() + ": enqueue_wait");
                                    lock.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    if (cancelled) {
                                        return;
                                    }
                                    // An interrupt without cancel repeats this index; the part is
                                    // then usually in state 1, so the next pass waits on it again.
                                    index--;
                                }
                            } else {
                                try {
                                    simulateProgress(currentRequest);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    if (cancelled) {
                                        return;
                                    }
                                    index--;
                                }
                            }
                            break;
                        // These parts are already in flight, so the thread only waits for a
                        // notify.
                        case 1:
                        case 2: // 说明已开始发送，只需要等待回调即可
                        case 4: // 发送中
                            try {
                                Logger.logInfo(tag, "PostUploadAction#" + getId() + ": pending_wait");
                                lock.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                if (cancelled) {
                                    return;
                                }
                                index--;
                            }
                            break;
                        // State 6, set by onPartSucceed, means the part already has a result, so
                        // full progress and success are reported with the saved key without
                        // uploading again.
                        case 6: // 发送完成 Mock 百分比
                            try {
                                Logger.logInfo(tag, "PostUploadAction#" + getId() + ": mock progress");
                                simulateProgress(currentRequest);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                if (cancelled) {
                                    return;
                                }
                                index--;
                            }
                            break;
                    }
                }
            }
            // Reached only when the loop ends; an early return, for a missing group or a cancel,
            // skips the finish event and the phase and count reset.
            notifyTaskFinished(postTask);
            postTask.setPhase(2);
            postTask.setCompletedCount(-1);
        }

        /**
         * Sends progress 1 and then, after 200 ms, success with getSavePath; an interrupt during
         * the sleep reaches run's catch block.
         */
        private void simulateProgress(final ImageUploadItem request) throws InterruptedException {
            dispatchProgress(request, 1f);
            sleep(200);
            dispatchSuccess(request, request.getSavePath());
        }

        /**
         * notifyProgress
         * <p/>
         * 1. 判断 progress 来源是否正确
         * 2. 发送 Progress 事件
         */
        public void notifyProgress(final ImageUploadItem request, final float progress) {
            // Progress from any part other than the current one is dropped.
            if (request == getCurrentRequest()) {
                dispatchProgress(request, progress);
                Logger.logInfo(tag, "PostUploadAction#" + Thread.currentThread().getId() + ": notify progress");
            }
        }

        /**
         * The listener is read now, but completedCount is read on the main thread when the
         * runnable runs.
         */
        public void dispatchProgress(final ImageUploadItem request, final float progress) {
            final UploadResult postTask = request.getGroup();
            final ImageUploadListener listener = postTask.getListener();
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            listener.onPartProgress(request, progress, postTask.getCompletedCount(), getPendingCount());
                        }
                    }
                });
            }
        }

        /**
         * notifySuccess
         * <p/>
         * 1. 判断 success 来源是否正确
         * 2. 发送 Success 事件
         * 3. 唤醒发送任务
         *
         * @param request   当前请求
         * @param serverKey remote key
         */
        public void notifySuccess(final ImageUploadItem request, final String serverKey) {
            // Taking the lock is possible only while run waits; notify then wakes it to move on to
            // the next index.
            synchronized (lock) {
                if (request == getCurrentRequest()) {
                    dispatchSuccess(request, serverKey);
                    Logger.logInfo(tag, "PostUploadAction#" + Thread.currentThread().getId() + ": notify success");
                    // 如果在等待 继续
                    lock.notify();
                }
            }
        }

        public void dispatchSuccess(final ImageUploadItem request, final String serverKey) {
            final UploadResult postTask = request.getGroup();
            // The index is read before posting, so the event keeps the position the thread had
            // when the part succeeded.
            final int index = postTask.getCompletedCount();
            final ImageUploadListener listener = postTask.getListener();
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            listener.onPartFinished(request, index, serverKey);
                        }
                    }
                });
            }

        }

        /**
         * notifyError
         * <p/>
         * 1. 判断 error 来源是否正确
         * 2. 发送 Error 事件
         * 3. 唤醒发送线程
         */
        public void notifyFailure(final ImageUploadItem request, final String msg) {
            // Like notifySuccess, it reports and wakes the thread only for the current part;
            // failures from other parts are ignored.
            synchronized (lock) {
                if (request == uploadThread.getCurrentRequest()) {
                    dispatchFailure(request, msg);
                    Logger.logInfo(tag, "PostUploadAction#" + Thread.currentThread().getId() + ": notify failure");
                    lock.notify();
                }
            }
        }

        public void dispatchFailure(final ImageUploadItem request, final String msg) {
            final UploadResult postTask = request.getGroup();
            final int index = postTask.getCompletedCount();
            final ImageUploadListener listener = postTask.getListener();
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            listener.onPartFailed(request, index, msg);
                        }
                    }
                });
            }
        }

        /**
         * Posted after the loop, with the cancelled check applied as for the part events.
         */
        public void notifyTaskFinished(final UploadResult task) {
            final ImageUploadListener listener = task.getListener();
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            listener.onTaskFinished(task);
                        }
                    }
                });
            }
        }

    }

    /**
     * Shared by every part this manager creates; it records the part state and forwards events to
     * the running thread.
     */
    private PartListener requestListener = new PartListener() {

        @Override
        public void onPartProgress(ImageUploadItem request, float progress) {
            // State 4 is recorded even for a cancelled part, and progress is forwarded only when
            // the group state is 0 and a thread is running.
            request.setState(4);
            request.finish(null);
            if (request.isCanceled()) {
                cancelRequest(request);
                return;
            }
            UploadResult result = request.getGroup();
            if (result == null) {
                return;
            }
            if (result.getState() == 0) {
                if (uploadThread != null && uploadThread.isAlive()) {
                    uploadThread.notifyProgress(request, progress);
                }
            }
        }

        @Override
        public void onPartSucceed(ImageUploadItem request, String key) {
            // A cancelled part is marked 6 and taken out of its group, and the thread is not
            // notified.
            if (request.isCanceled()) {
                request.setState(6);
                request.finish(null);
                cancelRequest(request);
                return;
            }
            // An empty key counts as failure with code 1, so the part ends in state 7 and can be
            // retried.
            if (TextUtils.isEmpty(key)) {
                // 成功了 key 还是空的？服务器有问题
                onPartFailed(request, 1, "Server response error.");
            } else {
                if (!TextUtils.isEmpty(key)) {
                    request.setSavePath(key);
                }
                // The saved key lets a later pass in state 6 report the same result through
                // simulateProgress.
                request.setState(6);
                request.finish(null);

                if (uploadThread != null && uploadThread.isAlive()) {
                    uploadThread.notifySuccess(request, key);
                }
            }
        }

        @Override
        public void onPartFailed(ImageUploadItem request, int errorCode, String errorMsg) {
            // State 7 lets NetworkCheckTask (when canRetry allows) and PostUploadThread queue the
            // part again.
            request.setState(7);
            request.finish(null);
            if (request.isCanceled()) {
                cancelRequest(request);
                return;
            }
            UploadResult result = request.getGroup();
            if (result == null) {
                return;
            }
            // As with progress, the thread is woken only when the group state is 0.
            if (result.getState() == 0) {
                if (uploadThread != null && uploadThread.isAlive()) {
                    uploadThread.notifyFailure(request, errorMsg);
                }
            }
        }
    };

}
