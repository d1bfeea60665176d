/*
 * Static helpers shared across screens, built on the inherited ActivityUtils. They cover the
 * two-press back-to-exit flow, which keeps the time of the last press in a static field, starting
 * and stopping ActivatedService, broadcasting whether the main tabs should show, checking the
 * install channel, opening item pages in a browser and flushing WebView cookies. Several of them
 * reach the app through JcnApplication's static context instead of a passed one.
 */
package cn.jalrevik.guang.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.j.guang.JcnApplication;
import cn.j.guang.R;
import cn.j.guang.app.ActivatedService;
import cn.j.guang.app.SnsPullService;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.ClipboardHelper;
import cn.j.guang.library.util.EventBusHelper;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.plugin.MyWindowManager;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.obrovel.business.service.ActivityStackManager;
import cn.j.hers.business.util.EventReporter;

public class AppUtils extends ActivityUtils {
    public static final String TAG = "a";
    /**
     * Epoch millis of the last back press that showed the exit hint; it starts at 0, so the first
     * press always shows the hint.
     */
    private static long lastBackPressTime = 0;

    public AppUtils() {
    }

    public static void checkNumericCode(Activity ac, String code) {
        checkNumericCode(ac, code, (String)null);
    }

    public static void checkNumericCode(Activity ac, String code, String broadcastAction) {
        if(TextUtils.isEmpty(code)) {
        } else if(!code.matches("[0-9]+")) {
        }

    }

    /**
     * Sends the visibility as an int extra, 1 for shown and 0 for hidden. A null context does
     * nothing, and a failure to send is reported as an app_error event instead of being thrown.
     */
    public static void sendMainTabVisible(Context context, boolean isShow) {
        if(context==null){
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setAction("cn.j.hers.maintabhidden");
            intent.putExtra("ei_tab_visable", isShow?1:0);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            EventReporter.reportEventLabel(context, "app_error", "put_int_error");
        }

    }

    /**
     * If the first lookup gives an empty value, the inherited getChannel is asked. Only the exact
     * channel string compared below returns true; an empty result returns false.
     */
    public static boolean isBaiduChannel() {
        String channelCode = com.e.a.a.a_2.a(JcnApplication.getApp());
        if(TextUtils.isEmpty(channelCode)) {
            channelCode = getChannel(JcnApplication.getApp());
        }
        Logger.logVerbose("channel", "" + channelCode);
        return TextUtils.isEmpty(channelCode)?false:channelCode.equals("android_baidu");
    }

    /**
     * The first back press only shows a hint; a second one within two seconds shuts the app down.
     */
    public static boolean handleExit() {
        // Example: the hint shows at t=10000 ms; a press at 11500 is 1500 ms later, not over 2000,
        // so the app exits, while a press at 12500 shows the hint again and restarts the window. A
        // gap of exactly 2000 ms exits.
        if(System.currentTimeMillis() - lastBackPressTime > 2000L) {
            ToastUtils.showToast(JcnApplication.getContext(), JcnApplication.getContext().getString(R.string.app_again_back_exit) + JcnApplication.getContext().getString(R.string.app_name));
            lastBackPressTime = System.currentTimeMillis();
            return true;
        } else {
            // The teardown clears the running flag, finishes activities through both
            // EventBusHelper and ActivityStackManager, removes the small floating window, marks
            // downloads as running in the background, sets the default tab to 1 and clears the
            // clipboard. True means only the hint was shown; false means this teardown ran.
            PrefUtils.putPref("app_running", Boolean.valueOf(false));
            EventBusHelper.getInstance().finishAll();
            ActivityStackManager.getInstance().finishAll();
            MyWindowManager.removeSmallWindow(JcnApplication.getContext());
            DownLoadManager.isBackgroundRun = true;
            MainActivity.defaultTab = 1;
            ClipboardHelper.clearSecretClipboard(JcnApplication.getContext());
            return false;
        }
    }
    /**
     * Back from the background: pulls the messages that came in meanwhile, as a short return to
     * the foreground does.
     */
    public static void handleBackgroundAwake() {
        SnsPullService.pullFromServer(1);
    }

    /**
     * Checks length only: any string of exactly 11 characters passes, digits or not, and null or
     * empty returns false.
     */
    public static boolean isPhoneNumber(String number) {
        if(TextUtils.isEmpty(number)) {
            return false;
        } else {
            int len = number.length();
            return len == 11;
        }
    }
    /**
     * Uses JcnApplication's static context, so no caller context is needed; starting a service
     * that is already running delivers it another start command.
     */
    public static void startActivatedService() {
        Logger.logVerbose(TAG,"startActivatedService");
        Context context = JcnApplication.getContext();
        context.startService(new Intent(context, ActivatedService.class));
    }
    /**
     * Whether a service of this class name is running.
     */
    public static boolean isServiceRunning(Context context, String className) {
        // getSystemService can return null; then no service counts as running.
        android.app.ActivityManager manager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Asks for up to Integer.MAX_VALUE entries so the list is not cut short, and compares full
        // class names exactly.
        for (android.app.ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks first, so the stop request and the log happen only when the service is found running.
     */
    public static void stopActivatedService() {
        Context context = JcnApplication.getContext();
        if(isServiceRunning(context, ActivatedService.class.getName())) {
            Logger.logVerbose(TAG,"stopActivatedService");
            context.stopService(new Intent(context, ActivatedService.class));
        }
    }

    /**
     * Opens an item on Taobao: a web address as it is, an item id as its Taobao item page.
     */
    public static void openUrl(Context context, String numId) {
        if (TextUtils.isEmpty(numId)) {
            return;
        }
        // A value starting with http, which includes https, is used as it is; anything else is
        // treated as an item id. Example: 12345 becomes the item page address ending in id=12345.
        String url = numId.startsWith("http") ? numId : "https://item.taobao.com/item.htm?id=" + numId;
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        // Starting an activity from a non-Activity context such as the application context needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** 把 WebView 的 cookie 写入存储 */
    public static void syncCookies(Context context, String url) {
        // Flushes every pending cookie of the shared CookieManager to storage, not only those for
        // url.
        android.webkit.CookieManager.getInstance().flush();
    }

}
