// Stand-in for the Getui (igexin) push SDK: the result of a command; the action tells which.
package com.igexin.sdk.message;

import java.io.Serializable;

public class GTCmdMessage implements Serializable {
    public static final int ACTION_FEEDBACK = 10006;
    public static final int ACTION_SET_TAG = 10009;

    private final int action;

    public GTCmdMessage(int action) {
        this.action = action;
    }

    public int getAction() { return action; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{action=" + action + "}";
    }
}
