/*
 * Collects unrelated Android helpers: a main-process check, soft keyboard show and hide, media
 * scanning, a package install check and reflective clearing of ArrayMap's static caches. It also
 * builds query strings: buildDeviceQuery appends lowercase, URL-encoded device fields, and
 * getSoftwareTags extends that result with tags for installed packages, which it finds with
 * isPackageInstalled. Most helpers take the Context from the caller, but scanMediaFile and
 * getSoftwareTags use the JcnBizApplication instance.
 */
package cn.j.hers.business.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.j.guang.library.util.Logger;
import cn.talrolor.hers.business.JcnBizApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

public class KeyboardUtils {
    /**
     * Returns false only when a process name is found and differs from the package name, ignoring
     * case. A null name, meaning the lookup failed, counts as the main process.
     */
    public static boolean isMainProcess(Context context) {
        String processName = getCurrentProcessName(context);
        if (processName != null && !processName.equalsIgnoreCase(context.getPackageName())) {
            Log.d("Process", "enter the service process!");
            return false;
        }
        return true;
    }

    /**
     * Matches this process's pid against the running app processes. It returns null when there is
     * no ActivityManager or process list, or when no entry matches with a non-null name.
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> pids = activityManager.getRunningAppProcesses();
        if (pids == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : pids) {
            if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                if (runningAppProcessInfo.processName != null) {
                    Log.d("Process", "process name:" + runningAppProcessInfo.processName);
                    return runningAppProcessInfo.processName;
                }
            }
        }
        return null;
    }

    public static void hideKeyboard(EditText editText, Context context) {
        // A null field is a no-op, but the context must be non-null because the InputMethodManager
        // is fetched from it.
        if (editText == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText editText, Context context) {
        // The field is made focusable and focused before the toggle so the keyboard attaches to
        // it. toggleSoftInput flips the current state, so calling this while the keyboard is
        // already up can hide it.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void scanMediaFile(String path) {
        Context context = JcnBizApplication.getInstance();
        // Asks for a scan twice, once with the scan-file broadcast and once through
        // MediaScannerConnection. The completion callback only logs.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(path));
        intent.setData(uri);
        context.sendBroadcast(intent);

        MediaScannerConnection.scanFile(context, new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Logger.logVerbose("scan file ", path + "---" + uri);
            }
        });
    }

    public static String buildDeviceQuery(String query) {
        //拼接 brand，model，sysver
        String brand = "" + Build.BRAND;
        String model = "" + Build.MODEL;
        String sysver = "android" + android.os.Build.VERSION.RELEASE;
        brand = brand.toLowerCase();
        model = model.toLowerCase();
        sysver = sysver.toLowerCase();

        try {
            // Example: brand "ABC", model "X 1" and release "9" give
            // brand=abc&model=x+1&sysver=android9, since URLEncoder writes a space as +.
            brand = URLEncoder.encode(brand, "UTF-8");
            model = URLEncoder.encode(model, "UTF-8");
            sysver = URLEncoder.encode(sysver, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return UrlSigner.addQueryParam(query, "brand=" + brand + "&model=" + model + "&sysver=" + sysver);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        PackageInfo packageInfo;
        try {
            // Flag 0 requests only basic info. A missing package throws NameNotFoundException,
            // which ends as false.
            packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null) {
            //未安装
        } else {
            //已安装
            isInstalled = true;
        }
        return isInstalled;
    }

    public static String getSoftwareTags(String query) {
        StringBuffer sb = new StringBuffer(buildDeviceQuery(query));
        // Each detected group appends its tag and a comma, and the last comma is trimmed
        // afterwards. With two groups found, the tail is soft= followed by the two tags joined by
        // one comma. With none, the string ends in &soft=.
        sb.append("&soft=");
        if (KeyboardUtils.isPackageInstalled(JcnBizApplication.getInstance(), "com.tencent.qqpimsecure")) {
            sb.append("tencent");
            sb.append(",");
        }
        if (KeyboardUtils.isPackageInstalled(JcnBizApplication.getInstance(), "com.qihoo360.mobilesafe")) {
            sb.append("360");
            sb.append(",");
        }
        // Either package name counts for this group, and the tag is still written only once if
        // both are installed.
        if (KeyboardUtils.isPackageInstalled(JcnBizApplication.getInstance(), "com.netq.mobileguard") ||
                KeyboardUtils.isPackageInstalled(JcnBizApplication.getInstance(), "com.netqin.mobileguard")) {
            sb.append("netq");
            sb.append(",");
        }
        if (KeyboardUtils.isPackageInstalled(JcnBizApplication.getInstance(), "com.dianxinos.optimizer.channel") ||
                KeyboardUtils.isPackageInstalled(JcnBizApplication.getInstance(), "cn.opda.a.phonoalbumshoushou")) {
            sb.append("baidu");
            sb.append(",");
        }
        if (KeyboardUtils.isPackageInstalled(JcnBizApplication.getInstance(), "com.ijinshan.mguard")) {
            sb.append("jinshan");
            sb.append(",");
        }
        if (KeyboardUtils.isPackageInstalled(JcnBizApplication.getInstance(), "com.lbe.security")) {
            sb.append("lbe");
            sb.append(",");
        }
        // Only a single trailing comma is removed. With no tags the last character is =, and the
        // string is returned as is.
        String lastStr = sb.subSequence(sb.length() - 1, sb.length()).toString();
        String handleStr;
        if (",".equals(lastStr)) {
            handleStr = sb.subSequence(0, sb.length() - 1).toString();
            return handleStr;
        } else {
            return sb.toString();
        }
    }

    public static String[] getKeyArray() {
        String[] eStrings = {"00000000", "00000000", "00000000", "00000000"};
        return eStrings;
    }

    // 清空 ArrayMap 的静态缓存
    public static void clearArrayMapCache() {
        // Works only on API levels LOLLIPOP through M inclusive. Every other level returns at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return;
        }
        try {
            Class clazz = Class.forName("android.util.ArrayMap");
            // The class object is locked while the four static cache fields are reset together.
            synchronized (clazz) {

                Field field = clazz.getDeclaredField("mBaseCache");
                field.setAccessible(true);
                // These are static fields, so the target object passed to set is null. Each cache
                // array is cleared together with its size counter.
                field.set(null, null);

                field = clazz.getDeclaredField("mBaseCacheSize");
                field.setAccessible(true);
                field.set(null, 0);

                field = clazz.getDeclaredField("mTwiceBaseCache");
                field.setAccessible(true);
                field.set(null, null);

                field = clazz.getDeclaredField("mTwiceBaseCacheSize");
                field.setAccessible(true);
                field.set(null, 0);
            }
        } catch (Exception e) {
        }
    }
}
