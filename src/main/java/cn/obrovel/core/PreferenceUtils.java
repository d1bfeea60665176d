/*
 * Reads typed values from the app's default SharedPreferences, choosing the getter from the
 * runtime type of the default value.
 */
package cn.obrovel.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PreferenceUtils {
    /**
     * 获取值
     *
     * @param context
     * @param key
     * @param defaultObject
     * @param <T>
     * @return
     */
    public static <T> T getPreference(Context context, String key, T defaultObject) {
        // With no context no preferences can be opened, so the default comes back unchanged.
        if (context == null) return defaultObject;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        T retValue = null;
        // The default's class selects the getter: "4000" reads a String, 4000 an Integer and 4000L
        // a Long. A default of any other type, or null, matches no branch and the method returns
        // null.
        if (defaultObject instanceof String) {
            retValue = (T) settings.getString(key, defaultObject.toString());
        } else if (defaultObject instanceof Boolean) {
            retValue = (T) Boolean.valueOf(settings.getBoolean(key, (Boolean) defaultObject));
        } else if (defaultObject instanceof Integer) {
            retValue = (T) Integer.valueOf(settings.getInt(key, (Integer) defaultObject));
        } else if (defaultObject instanceof Float) {
            retValue = (T) Float.valueOf(settings.getFloat(key, (Float) defaultObject));
        } else if (defaultObject instanceof Long) {
            retValue = (T) Long.valueOf(settings.getLong(key, (Long) defaultObject));
        }
        return retValue;
    }
}
