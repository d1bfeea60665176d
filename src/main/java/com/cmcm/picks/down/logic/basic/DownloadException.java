/*
 * Carries a numeric cause code alongside the message. With the two-argument constructor,
 * httpReponseCode stays 0, which means no server answer.
 */
package com.cmcm.picks.down.logic.basic;

/**
 * A failed app download: code tells the cause (1 content, 2 HTTP response, 3 no storage space,
 * 6 no download folder), httpReponseCode the server's answer when there was one.
 */
public class DownloadException extends Exception {
    public final int code;
    public final int httpReponseCode;

    public DownloadException(int code, String message) {
        this(code, 0, message);
    }

    public DownloadException(int code, int httpReponseCode, String message) {
        super(message);
        this.code = code;
        this.httpReponseCode = httpReponseCode;
    }
}
