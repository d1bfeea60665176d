// Stand-in for the iFlytek speech SDK: the listening dialog; there is no engine here, so its start-up reports failure and show() ends in onError at once.
package com.iflytek.cloud.ui;

import android.content.Context;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;

public class RecognizerDialog {
    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, InitListener initListener) {
        if (initListener != null) {
            initListener.onInit(SpeechError.ERROR_ENGINE_UNAVAILABLE);
        }
    }

    public void setListener(RecognizerDialogListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (listener != null) {
            listener.onError(SpeechError.engineUnavailable());
        }
    }
}
