/*
 * Status-bar styling for activities. Vendor systems are detected by reading Android system
 * properties through getprop. setStatusBarDarkMode then tries three ways, in order, to make the
 * status bar icons dark: the reflection call for the system detected by isMiui, the vendor flag
 * field for the one detected by isFlyme, and the API 23 light-status-bar flag. After the first way
 * that succeeds, applyStatusBarLayout colors the bar or makes it translucent. The three activity
 * classes listed in isSpecialActivity get a translucent, full-screen layout and the non-dark icon
 * setting, while all other activities get the title-bar color and a fitsSystemWindows root.
 */
package cn.jalrevik.guang.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.cosplay.TikTokDetailActivity;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

    /**
     * True when the version-name property has any non-empty value.
     */
    public static boolean isMiui() {
        String miuiVal = getSystemProperty("ro.miui.ui.version.name");
        return !TextUtils.isEmpty(miuiVal);
    }

    public static boolean isFlyme() {
        String id = getSystemProperty("ro.build.display.id");
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        // The first check is case-sensitive. The second lowercases the ID, so any capitalisation
        // of the word matches.
        return id.contains("flyme") || id.toLowerCase().contains("flyme");
    }

    /**
     * True only below API 23 when neither vendor system is detected, meaning no path in
     * setStatusBarDarkMode can darken the icons.
     */
    public static boolean isUnsupportedDarkMode() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !isFlyme() && !isMiui();
    }

    /**
     * Returns the first line printed by "getprop <name>", or null when starting the process or
     * reading from it throws an IOException. If the process prints nothing, readLine also gives
     * null.
     */
    public static String getSystemProperty(String propName) {
        String line = null;
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    /**
     * 设置透明属性，添加透明图层（仅限5.0及以上生效）
     */
    public static void setTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 设置状态栏颜色
     * @param colorId 颜色id
     */
    public static void setStatusBarColor(Activity activity, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(colorId));
        }
    }

    /**
     * 反白状态栏
     * 0：表示不支持该设置；
     * 1：MIUI设置成功；
     * 2：Flyme设置成功
     * 3：6.0以上版本设置成功
     */
    public static int setStatusBarDarkMode(Activity activity) {
        // The result codes are described in the Javadoc above. Below API 21 nothing is changed and
        // 0 is returned.
        int ret = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The dark argument is false for special activities, so their icons are set light.
            // When the version property is "V9", the vendor call may already have changed the
            // flags, but it does not count as success, and the Flyme and API 23 paths are tried
            // next.
            if (setMiuiLightStatusBar(activity.getWindow(), !isSpecialActivity(activity))
                    && !"V9".equals(getSystemProperty("ro.miui.ui.version.name"))) {
                ret = 1;
                applyStatusBarLayout(activity);
            } else if (setFlymeLightStatusBar(activity.getWindow(), !isSpecialActivity(activity))) {
                ret = 2;
                applyStatusBarLayout(activity);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ret = 3;
                    // setSystemUiVisibility replaces the whole flag set. For a special activity,
                    // applyStatusBarLayout then sets LAYOUT_FULLSCREEN the same way, which
                    // replaces this light flag.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

                    applyStatusBarLayout(activity);
                }
            }
        }
        return ret;
    }

    /**
     * Special activities get a translucent status bar. Others get an opaque bar in the title
     * background color, and the first child of the content view is set to fit system windows so it
     * sits below the bar.
     */
    private static void applyStatusBarLayout(Activity activity) {
        if (isSpecialActivity(activity)) {
            setTranslucentStatus(activity);
        } else {
            setStatusBarColor(activity, R.color.common_title_bg_color);
        }

        // This assumes android.R.id.content resolves to a ViewGroup. Only a missing first child is
        // checked for.
        View viewGroup = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (viewGroup != null) {
            if (!isSpecialActivity(activity)) {
                viewGroup.setFitsSystemWindows(true);
            }
        }
    }

    /**
     * 得到状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        // Reads the framework dimension "status_bar_height" in pixels. It returns 0 when the
        // context or its resources are null, or when the resource is not found.
        int result = 0;
        if (context != null && context.getResources() != null) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Checks for membership in these three activity classes by instanceof.
     */
    public static boolean isSpecialActivity(Activity activity) {
        boolean isSpecial = activity instanceof MyLoginActivity
                || activity instanceof MyInfoCenterActivity
                || activity instanceof TikTokDetailActivity;
        return isSpecial;
    }

    /**
     * 通过反射修改Flyme状态栏图标的深色标志
     */
    public static boolean setFlymeLightStatusBar(Window window, boolean dark) {
        boolean result = false;
        try {
            // Both fields are looked up by reflection on the window's LayoutParams. On devices
            // without them, NoSuchFieldException is logged and false is returned.
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = lp.getClass().getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            darkFlag.setAccessible(true);
            int bit = darkFlag.getInt(lp);
            Field meizuFlags = lp.getClass().getDeclaredField("meizuFlags");
            meizuFlags.setAccessible(true);
            int value = meizuFlags.getInt(lp);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            // Returns true only when the flag value actually changes. Calling again with the same
            // dark value returns false, because the bit is already in that state.
            if (value != meizuFlags.getInt(lp)) {
                meizuFlags.setInt(lp, value);
                result = true;
            }
        } catch (NoSuchFieldException e) {
            Logger.log("StatusBar", "flymeSetStatusBarLightMode NoSuchFieldException");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 通过反射调用MIUI的setExtraFlags设置状态栏深色字体
     */
    public static boolean setMiuiLightStatusBar(Window window, boolean dark) {
        // Returns false for a null window or when any reflection step throws, for example when the
        // vendor LayoutParams class does not exist.
        boolean result = false;
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the object passed to getInt is not used.
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // setExtraFlags takes a value and a mask. Passing the flag as both sets it, and
                // passing 0 with the flag as the mask clears only that bit.
                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }
}
