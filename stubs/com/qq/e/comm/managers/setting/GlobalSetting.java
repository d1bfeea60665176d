// Stand-in for the Tencent GDT ad SDK: global switches (accepted, not used).
package com.qq.e.comm.managers.setting;

public class GlobalSetting {
    public static void setAllowLocation(boolean allow) {
    }
}
