package cn.j.guang.library.util;

/**
 * 日志接口，当前各方法不输出任何内容
 */
public class Logger {

    /**
     * Tag and message are ignored, but callers still build the message string before calling.
     */
    public static void logVerbose(String tag, String info) {
    }

    public static void logDebug(String tag, String info) {
    }

    public static void logInfo(String tag, String info) {
    }

    public static void logWarn(String tag, String info) {
    }

    public static void logError(String tag, String info) {
    }

    public static void log(String tag, String info) {
        logDebug(tag, info);
    }

    /**
     * The monitor's log: printed to logcat only while enabled (NetworkStats.configure turns it on
     * for the test environment).
     */
    public static boolean enabled;

    public static void log(String info) {
        if (enabled) {
            android.util.Log.d("Monitor", info);
        }
    }

}
