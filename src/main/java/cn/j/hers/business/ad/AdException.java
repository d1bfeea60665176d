/*
 * Unchecked exception for the ad code, carrying a message and optionally a cause.
 */
package cn.j.hers.business.ad;

public class AdException extends RuntimeException {
    public AdException(String message) {
        super(message);
    }

    public AdException(String message, Throwable cause) {
        super(message, cause);
    }
}
