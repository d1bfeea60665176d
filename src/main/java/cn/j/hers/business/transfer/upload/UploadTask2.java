/*
 * Base for upload tasks that rerun their own execute method. retryOrFail consults the RetryPolicy
 * and reruns in normal mode while attempts remain. It then switches once to fallback mode, and
 * only calls onFailure after that round also runs out. retry() reruns without counting an attempt.
 * cancel only sets a flag that subclasses check.
 */
package cn.j.hers.business.transfer.upload;

/**
 * 上传任务(全局共用的)
 */
public abstract class UploadTask2 {

    private RetryPolicy retryPolicy;
    private volatile int taskType;
    private boolean cancelled;

    protected final String tag = getClass().getSimpleName();

    public UploadTask2(int taskType) {
        this(taskType, new RetryPolicy());
    }

    public UploadTask2(int taskType, RetryPolicy retryPolicy) {
        this.taskType = taskType;
        this.retryPolicy = retryPolicy;
    }

    public int getTaskType() {
        return taskType;
    }

    /**
     * 按重试策略重试；次数用尽后切换到备用方式再试，仍失败则回调失败
     */
    protected void retryOrFail(String reason) {
        try {
            if (retryPolicy != null) {
                retryPolicy.attempt();
                // Returns without failing; the next failure comes back here and counts again.
                execute(retryPolicy.isFallback());
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (!retryPolicy.isFallback()) {
                retryPolicy.enableFallback();
                execute(retryPolicy.isFallback());
                return;
            }
        }

        // Reached when there is no policy, or when a fallback round has already run out of
        // attempts.
        onFailure(reason);
    }

    public final void retry() {
        if (retryPolicy != null) {
            execute(retryPolicy.isFallback());
        } else {
            execute(false);
        }
    }

    public abstract void execute(boolean isFallback);

    protected abstract void onFailure(String reason);

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
