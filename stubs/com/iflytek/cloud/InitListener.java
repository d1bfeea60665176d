// Stand-in for the iFlytek speech SDK: told how the engine's start-up went (0 is success).
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
