package com.hyphenate.chat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.core.util.Pair;

import com.hyphenate.chat.EMCallStateChangeListener.CallError;
import com.hyphenate.chat.EMCallStateChangeListener.CallState;
import com.hyphenate.util.EMLog;

/**
 * Delivers call state changes, posted as a (state, error) pair, to the owning call manager.
 */
class StateChangeHandler extends Handler {

    private static final String TAG = "EMCallManager";

    private final EMCallManager manager;

    StateChangeHandler(EMCallManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.obj must be a pair with the CallState in first and the CallError in second; any other object
        // makes the casts throw on the looper thread.
        Pair statusPair = (Pair) msg.obj;
        CallState status = (CallState) statusPair.first;
        CallError error = (CallError) statusPair.second;
        EMLog.d(TAG, "stateChangeHandler handleMessage BEGIN ---- state:" + status);
        // Connection monitoring is stopped before the state change is handled, so handling always
        // sees monitoring already settled for this state.
        manager.stopMonitorConnected(status, error);
        manager.handleCallStateChange(status, error);
        EMLog.d(TAG, "stateChangeHandler handleMessage  END  ----");
    }

}
