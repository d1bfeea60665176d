/*
 * Gives each queued report a sequence number used for ordering and a SHA-1 tag, and lets the
 * report remove itself from its ReportQueue when it is done. ReportQueue.add sets the queue and
 * the sequence before the request enters the PriorityBlockingQueue. The compareTo calls then order
 * requests by ascending sequence, so they are taken first in, first out.
 */
package cn.j.hers.business.ad.report;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base class for queued report requests.
 * <p>
 * 加入一个可排序的序列号
 */
public abstract class PrioritizedRequest implements Comparable {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * tag
     */
    private String tag;
    /**
     * 和其它请求一起的序列号
     */
    private Integer sequence;
    /**
     * Whether or not this request has been canceled.
     */
    private boolean canceled = false;
    /**
     * The queue this request is associated with.
     */
    private ReportQueue queue;

    /**
     * Shared by all instances. Each new request increments it, so two requests built in the same
     * millisecond still get different tags.
     */
    private static long counter;

    @Override
    public int compareTo(Object another) {
        return comparePriority((PrioritizedRequest) another);
    }

    /**
     * Returns true if this request has been canceled.
     */
    public boolean isCanceled() {
        return canceled;
    }

    /**
     * 结束请求并从所属队列中移除
     */
    public void finish(String tag) {
        // A request that was never added to a ReportQueue has no queue, so finish does nothing and
        // onFinish is not called.
        if (queue != null) {
            queue.finish(this);
            onFinish();
        }
    }

    protected void onFinish() {

    }

    public PrioritizedRequest setQueue(ReportQueue queue) {
        this.queue = queue;
        return this;
    }

    /**
     * getTag is called from this constructor before subclass fields are assigned, so overrides
     * must not depend on those fields.
     */
    public PrioritizedRequest() {
        tag = buildTag(getTag());
    }

    final public PrioritizedRequest setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    /**
     * A lower sequence sorts first, so sequence 3 comes before 7 (3 - 7 < 0). Both requests must
     * have had setSequence called, because the Integer is unboxed here.
     */
    public int comparePriority(PrioritizedRequest other) {
        // Sort by sequence number.
        return sequence - other.sequence;
    }

    private static String buildTag(String prefix) {
        return sha1("Request:" + prefix + ":" + System.currentTimeMillis() + ":" + counter++);
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns a negative byte into the range 0..255. For example, byte 0xA5 gives v
            // = 165, so the high nibble 10 maps to 'A' and the low nibble 5 maps to '5', giving
            // "A5".
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Returns 40 uppercase hex characters for the UTF-8 bytes of s, or null if SHA-1 or UTF-8 is
     * unavailable.
     */
    public static String sha1(String s) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            final byte[] utf8Bytes = s.getBytes("UTF-8");
            digest.update(utf8Bytes, 0, utf8Bytes.length);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public abstract String getTag();
}
