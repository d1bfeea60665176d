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

}
