// Stand-in for the Hyphenate (Easemob) IM SDK: the states and errors of a voice/video call (no call is placed, so no listener is ever told of one).
package com.hyphenate.chat;

/**
 * Declares no onCallStateChanged callback, unlike the SDK's listener.
 */
public interface EMCallStateChangeListener {
    enum CallState { IDLE, CONNECTING, CONNECTED, ACCEPTED, DISCONNECTED }

    enum CallError { ERROR_NONE, ERROR_UNAVAILABLE, ERROR_TRANSPORT }
}
