/*
 * Asks for a pinned home-screen shortcut that opens StartActivity the way the launcher icon does,
 * and does nothing on launchers that cannot pin.
 */
package cn.jalrevik.guang.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import cn.j.guang.R;
import cn.j.guang.ui.activity.StartActivity;

/**
 * Asks the launcher to put a shortcut to the app on the home screen.
 */
public class ShortcutUtil {

    public static void createShortcut(Activity activity) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            return;
        }
        // ACTION_MAIN with the launcher category makes the shortcut start the app just as its
        // launcher icon would.
        Intent launch = new Intent(activity, StartActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // The id is fixed, so every request names the same shortcut.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(activity, "app_main")
                .setShortLabel(activity.getString(R.string.app_name))
                .setIcon(IconCompat.createWithResource(activity, R.drawable.ic_launcher))
                .setIntent(launch)
                .build();
        // No callback is passed, so the caller learns of neither acceptance nor refusal.
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null);
    }
}
