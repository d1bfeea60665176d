/*
 * Serves as the application entry point. It loads the jni native library, hooks the plugin
 * framework below Android P, and in non-plugin processes installs MultiDex and initialises
 * modules. It then requests an OAID and stores an identifier, falling back to a saved or new
 * random UUID when the OAID is empty, so the stored id is never empty.
 */
package cn.j.guang;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;

import cn.j.guang.library.util.PrefUtils;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.obrovel.core.OaidHelper;
import cn.j.hers.business.plugin.JcnPluginManager;
import cn.obrovel.business.service.ActivityStackManager;
import cn.j.hers.business.util.KeyboardUtils;

import com.morgoo.droidplugin.PluginHelper;

import java.util.UUID;

public class JcnApplication extends DailyNew {

    static {
        System.loadLibrary("jni");
    }

    /**
     * The cast throws ClassCastException if the static app context is not a JcnApplication.
     */
    public static JcnApplication getApp() {
        return ((JcnApplication) JcnApplication.getAppContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Below P the plugin helper attaches before the superclass does, and onCreate calls its
        // matching applicationOnCreate under the same check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            PluginHelper.getInstance().applicationAttachBaseContext(base);
        }
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = KeyboardUtils.getCurrentProcessName(this);
        // A null process name counts as a non-plugin process; any name containing Plugin skips
        // MultiDex and module init.
        if (processName == null || !processName.contains("Plugin")) {
            MultiDex.install(this);
            initModules();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            PluginHelper.getInstance().applicationOnCreate(getBaseContext());

        new OaidHelper(new OaidHelper.OaidCallback() {
            @Override
            public void onOaidReceived(@NonNull String oaid) {
                // Fallback order is the received OAID, then the saved key_uuid, then a new random
                // UUID that is saved for later launches. For example, an empty OAID on a first
                // launch stores one new UUID under key_uuid, key_oaid and Member-miei.
                if (TextUtils.isEmpty(oaid)) {
                    oaid = PrefUtils.getPref("key_uuid", "");
                }
                if (TextUtils.isEmpty(oaid)) {
                    oaid = UUID.randomUUID() + "";
                    PrefUtils.putPref("key_uuid", oaid);
                }
                PrefUtils.putPref("key_oaid", oaid);
                PrefUtils.putPref("Member-miei", oaid);
                Log.d("OaidHelper", "获取到oaid = " + PrefUtils.getPref("key_oaid", ""));
            }
        }).requestOaid(this);
    }

    /**
     * Activity tracking starts only in the main process; the bootstrap, crash reporter and plugin
     * manager run in every non-plugin process.
     */
    private void initModules() {
        if (KeyboardUtils.isMainProcess(this)) {
            ActivityStackManager.init(this);
        }
        AppBootstrap.getInstance().initApplication(this);
        AppCrashUtil.initCrashReporter(this);

        //插件管理器
        JcnPluginManager.getInstance();
        KeyboardUtils.clearArrayMapCache();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // RUNNING_LOW and RUNNING_CRITICAL never clear the ArrayMap cache; other levels clear it
        // only when they are at least TRIM_MEMORY_BACKGROUND. The image loader sees every level.
        if (level != TRIM_MEMORY_RUNNING_LOW && level != TRIM_MEMORY_RUNNING_CRITICAL) {
            if (level >= TRIM_MEMORY_BACKGROUND) {
                KeyboardUtils.clearArrayMapCache();
            }
        }
        ImageLoader.getInstance().onTrimMemory(level);
    }
}
