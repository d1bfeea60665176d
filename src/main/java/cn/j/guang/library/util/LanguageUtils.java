package cn.j.guang.library.util;

import android.content.Context;

import java.util.Locale;

public class LanguageUtils {

    /** The language code of the app's current configuration, such as "zh". */
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage();
    }
}
