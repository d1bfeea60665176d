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

    public static void verbose(String tag, String info) {
        logVerbose(tag, info);
    }

    public static void trace(String tag, String info) {
        logVerbose(tag, info);
    }

    public static void d(String tag, String info) {
        logDebug(tag, info);
    }

    public static void debug(String tag, String info) {
        logDebug(tag, info);
    }

    public static void log(String tag, String info) {
        logDebug(tag, info);
    }

    public static void info(String tag, String info) {
        logInfo(tag, info);
    }

    public static void warn(String tag, String info) {
        logWarn(tag, info);
    }

    public static void e(String tag, String info) {
        logError(tag, info);
    }

    public static void error(String tag, String info) {
        logError(tag, info);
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
