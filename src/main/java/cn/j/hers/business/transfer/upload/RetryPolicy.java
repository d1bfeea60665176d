/*
 * Counts attempts against a limit: attempt() throws once the count passes maxAttempts, and
 * enableFallback resets the count for a second round.
 */
package cn.j.hers.business.transfer.upload;

public class RetryPolicy {
    private final int maxAttempts;
    private int attempts;
    public boolean fallback;

    public RetryPolicy() {
        this(1);
    }

    public RetryPolicy(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void attempt() throws Exception {
        attempts++;

        if (!canRetry()) {
            throw new Exception();
        }
    }

    public void enableFallback() {
        fallback = true;
        attempts = 0;
    }

    public boolean isFallback() {
        return fallback;
    }

    protected boolean canRetry() {
        // With the default limit of 1, the first attempt passes and the second throws.
        return attempts <= maxAttempts;
    }
}
