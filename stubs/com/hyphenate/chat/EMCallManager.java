// Stand-in for the Hyphenate (Easemob) IM SDK: the call manager; there is no IM server, so no call is ever placed and a state change goes nowhere.
package com.hyphenate.chat;

public class EMCallManager {
    /** Stops watching for the call to connect; there is no connection to watch. */
    void stopMonitorConnected(EMCallStateChangeListener.CallState state, EMCallStateChangeListener.CallError error) {
    }

    void handleCallStateChange(EMCallStateChangeListener.CallState state, EMCallStateChangeListener.CallError error) {
    }
}
