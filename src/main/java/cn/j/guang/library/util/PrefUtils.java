package cn.j.guang.library.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.j.guang.library.Library;

/**
 * The app's default SharedPreferences. get/getPref read a value of the type of the default given;
 * put/putPref store the value under the type it has.
 */
public class PrefUtils {

    private static SharedPreferences prefs() {
        if (Library.preferences == null) {
            Library.preferences = PreferenceManager.getDefaultSharedPreferences(Library.getInstance());
        }
        return Library.preferences;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T def) {
        SharedPreferences p = prefs();
        if (!p.contains(key)) {
            return def;
        }
        Object v = p.getAll().get(key);
        if (def == null || def.getClass().isInstance(v)) {
            return (T) v;
        }
        // Stored as another number type, e.g. put as int and read as long.
        if (v instanceof Number) {
            Number n = (Number) v;
            if (def instanceof Integer) return (T) Integer.valueOf(n.intValue());
            if (def instanceof Long) return (T) Long.valueOf(n.longValue());
            if (def instanceof Float) return (T) Float.valueOf(n.floatValue());
        }
        return def;
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor e = prefs().edit();
        if (value instanceof Boolean) {
            e.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            e.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            e.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            e.putFloat(key, (Float) value);
        } else if (value == null) {
            e.remove(key);
        } else {
            e.putString(key, value.toString());
        }
        e.apply();
    }

    public static <T> T getPref(String key, T def) {
        return get(key, def);
    }

    public static void putPref(String key, Object value) {
        put(key, value);
    }

    public static String getString(String key, String def) {
        return get(key, def);
    }

    public static Boolean getBoolean(String key, boolean def) {
        return get(key, def);
    }

    public static Integer getInt(String key, int def) {
        return get(key, def);
    }

    public static long getLong(String key, long def) {
        return get(key, def);
    }

    public static float getFloat(String key, float def) {
        return get(key, def);
    }

    public static void putString(String key, String value) {
        put(key, value);
    }

    public static void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public static void putInt(String key, int value) {
        put(key, value);
    }

    public static void putLong(String key, long value) {
        put(key, value);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public static void removePref(String key) {
        remove(key);
    }
}
