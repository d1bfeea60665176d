// Stand-in for the Tencent GDT ad SDK: global switches (kept, not used).
package com.qq.e.comm.managers.setting;

public class GlobalSetting {
    private static boolean allowLocation;

    public static void setAllowLocation(boolean allow) {
        allowLocation = allow;
    }
}
