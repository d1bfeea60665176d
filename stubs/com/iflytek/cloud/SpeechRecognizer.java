// Stand-in for the iFlytek speech SDK: the recogniser; there is no engine here, so its start-up reports failure (ERROR_ENGINE_UNAVAILABLE). Parameters are kept.
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private final Map<String, String> params = new HashMap<>();

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (listener != null) {
            listener.onInit(SpeechError.ERROR_ENGINE_UNAVAILABLE);
        }
        return new SpeechRecognizer();
    }

    /** Sets a parameter; "params" with null clears them all. */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }
}
