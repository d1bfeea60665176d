// Stand-in for the iFlytek speech SDK: why recognition failed.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    /** No speech engine is available on this device. */
    public static final int ERROR_ENGINE_UNAVAILABLE = 99001;

    public SpeechError(int errorCode, String description) {
        // The code is dropped; the SDK's SpeechError keeps it for getErrorCode.
        super(description);
    }

    /** The error every recognition of the stand-in ends in. */
    public static SpeechError engineUnavailable() {
        return new SpeechError(ERROR_ENGINE_UNAVAILABLE, "speech recognition is not available");
    }
}
