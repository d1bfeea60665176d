/*
 * Holds process-wide static flags on top of JcnBizApplication, including the lock-pending flag
 * shared with ScreenBroadcastReceiver.
 */
package cn.j.guang;

import cn.talrolor.hers.business.JcnBizApplication;

public class DailyNew extends JcnBizApplication {
    public static boolean enabled = true;
    public static boolean launchFlag;
    /** 商品直接在淘宝打开（否则进入购买页） */
    public static boolean openItemDirectly;
    public static boolean showNewVersionTip;
    /**
     * Set on screen off and cleared after the pattern check runs on screen on.
     */
    private static boolean lockPending;

    public static boolean isLockPending() {
        return DailyNew.lockPending;
    }

    public static void setLockPending(boolean lockPending) {
        DailyNew.lockPending = lockPending;
    }
}
