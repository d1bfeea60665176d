/*
 * Turns text into an int, long or double after trimming spaces, and returns zero for anything that
 * does not parse.
 */
package cn.j.monitor.util;

/**
 * Lenient number parsing (file names, stored values): 0 when the text is not a number.
 */
public class FileNameParser {

    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    public static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0d;
        }
    }
}
