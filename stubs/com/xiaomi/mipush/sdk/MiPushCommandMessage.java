// Stand-in for the Xiaomi MiPush SDK: the result of a command (register, alias, topic), with its arguments.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage implements Serializable {
    private final String command;
    private final long resultCode;
    private final ArrayList<String> arguments;

    public MiPushCommandMessage(String command, long resultCode, List<String> arguments) {
        this.command = command;
        this.resultCode = resultCode;
        this.arguments = arguments == null ? null : new ArrayList<>(arguments);
    }

    public String getCommand() { return command; }

    /** 0 when the command succeeded. */
    public long getResultCode() { return resultCode; }

    public List<String> getCommandArguments() { return arguments; }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", resultCode=" + resultCode + ", arguments=" + arguments + "}";
    }
}
