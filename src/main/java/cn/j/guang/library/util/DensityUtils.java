/*
 * Static helpers. dpToPx multiplies by the display density, while the int variants only round a
 * value that is already scaled. parseNumber turns text into the boxed type of its default and
 * falls back to that default.
 */
package cn.j.guang.library.util;

import android.content.Context;

/**
 * Pixel arithmetic and lenient number parsing.
 */
public class DensityUtils {

    /** dp to px, unrounded. */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Rounds a pixel value (already scaled by the density) to whole pixels. */
    public static int roundToInt(float px) {
        return Math.round(px);
    }

    public static int dp2px(float px) {
        return roundToInt(px);
    }

    public static int toPx(float px) {
        return roundToInt(px);
    }

    public static int toInt(float px) {
        return roundToInt(px);
    }

    /** Parses s as a number of def's type; def when s is empty or not a number. */
    @SuppressWarnings("unchecked")
    public static <T extends Number> T parseNumber(String s, T def) {
        if (s == null) {
            return def;
        }
        try {
            // Surrounding spaces are dropped, so " 42 " parses as 42; an empty string still throws
            // and yields def.
            s = s.trim();
            // The runtime type of the default picks the parser: with an Integer default, "3.5"
            // throws and def comes back.
            if (def instanceof Long) return (T) Long.valueOf(s);
            if (def instanceof Integer) return (T) Integer.valueOf(s);
            if (def instanceof Float) return (T) Float.valueOf(s);
            return (T) Double.valueOf(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseOrDefault(String s, int def) {
        // def is boxed to Integer here, so the Integer branch parses.
        return parseNumber(s, def);
    }

    public static long parseOrDefault(String s, long def) {
        return parseNumber(s, def);
    }
}
