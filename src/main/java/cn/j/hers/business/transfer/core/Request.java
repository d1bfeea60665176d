/*
 * Base class for queued requests, holding the owning queue, a cancel flag, an ordering priority, a
 * free-form tag and an id. The id is built once at construction by SHA-1 hashing the key, the
 * current time and a static counter. Subclasses supply getKey, RequestQueue sets the queue and
 * priority when a request is added, and finish reports back to that queue before running the
 * onFinished hook.
 */
package cn.j.hers.business.transfer.core;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base request class, implement a basic request.
 * 方便实现自己的ImageUploadItem的抽象类
 */
public abstract class Request implements Comparable {
    private RequestQueue queue;
    private boolean canceled = false;
    private Integer priority;

    private Object tag;

    private String requestId;

    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(Object another) {
        // Lets a PriorityBlockingQueue order requests by their priority values.
        return comparePriority((Request) another);
    }

    /**
     * Cancel this request
     */
    public void cancel() {
        this.canceled = true;
    }

    /**
     * Check whether this request is canceled
     */
    public boolean isCanceled() {
        return this.canceled;
    }

    /**
     * Finish this request
     */
    public void finish(String order) {
        // A request that was never added to a queue finishes silently: neither the queue nor
        // onFinished is notified.
        if (queue != null) {
            queue.finish(this);
            onFinished();
        }
    }

    /**
     * Auxiliary method after the request complete.
     */
    protected void onFinished() {
    }

    public Request setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return this.tag;

    }

    /**
     * Abstract method should implement by subclass.
     *
     * @return a string that uniquely identifies the specific request.
     */
    public abstract String getKey();

    public Request(){
        this.requestId = generateId(getKey());
    }

    public Request setQueue(RequestQueue queue) {
        this.queue = queue;
        return this;
    }

    public final Request setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int comparePriority(Request other) {
        // The smaller value sorts first; RequestQueue gives rising sequence numbers, so requests
        // numbered 3 and 5 compare as 3 - 5 = -2 and the earlier one is taken first.
        return priority - other.priority;
    }


    private static long sequence;

    private static String generateId(String key) {
        // The millisecond time plus the incrementing counter keep ids apart for two requests with
        // the same key created one after another.
        String id = "Request:" + key + ":" + System.currentTimeMillis() + ":" + (sequence++);
        id = sha1(id);
        return id;
    }

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    private static String toHex(byte[] data) {
        char[] out = new char[data.length * 2];
        // Each byte becomes two upper-case hex digits, high nibble first, so a 20-byte SHA-1
        // digest gives 40 characters and byte 0x3C gives "3C".
        for (int i = 0; i < data.length; i++) {
            int valueLow = data[i] & 0x0F;
            // Masking before the unsigned shift keeps negative bytes in 0..15; byte -1 gives high
            // 15 and low 15, written "FF".
            int valueHigh = (data[i] & 0xF0) >>> 4;
            int cIndex = i * 2;
            out[cIndex] = HEX_CHARS[valueHigh];
            out[cIndex + 1] = HEX_CHARS[valueLow];
        }
        return new String(out);
    }

    @SuppressWarnings("TryWithIdenticalCatches")
    public static String sha1(String data) {
        try {
            MessageDigest mda = MessageDigest.getInstance("SHA-1");
            final byte[] bytes = data.getBytes("UTF-8");
            mda.update(bytes, 0, bytes.length);
            return toHex(mda.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when SHA-1 or UTF-8 is unavailable, which leaves the request id null.
        return null;
    }

}
