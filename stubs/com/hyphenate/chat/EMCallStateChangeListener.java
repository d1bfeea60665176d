// Stand-in for the Hyphenate (Easemob) IM SDK: hears how a voice/video call's state changes.
package com.hyphenate.chat;

public interface EMCallStateChangeListener {
    enum CallState { IDLE, CONNECTING, CONNECTED, ACCEPTED, DISCONNECTED }

    enum CallError { ERROR_NONE, ERROR_UNAVAILABLE, ERROR_TRANSPORT }

    void onCallStateChanged(CallState state, CallError error);
}
