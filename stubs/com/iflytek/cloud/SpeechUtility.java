// Stand-in for the iFlytek speech SDK: SDK set-up (the app id is taken; there is no engine to load).
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private SpeechUtility() {
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
