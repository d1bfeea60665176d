// Stand-in for the iFlytek speech SDK: the recogniser; there is no engine here, so its start-up reports failure (ERROR_ENGINE_UNAVAILABLE). Parameters are accepted.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechRecognizer {
    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (listener != null) {
            listener.onInit(SpeechError.ERROR_ENGINE_UNAVAILABLE);
        }
        return new SpeechRecognizer();
    }

    /** Takes a parameter; there is no engine to read it. */
    public boolean setParameter(String key, String value) {
        return true;
    }
}
