/*
 * Runs SDK setup on an IntentService worker thread: startInitialize sends an intent carrying
 * ACTION_INIT, and onHandleIntent passes the application context to initSdks. initSdks can also be
 * called directly. It runs four steps in order: starting the player DNS cache, registering the
 * speech utility, creating the speech recognizer, then FFmpeg setup.
 */
package cn.jalrevik.guang.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.iflytek.cloud.SpeechUtility;
import com.pili.pldroid.player.PLNetworkManager;

import cn.j.guang.AppBootstrap;
import cn.obrovel.core.SpeechHelper;

/**
 * create an intent to initialize immediately
 */
public class InitializeService extends IntentService {
    private static final String ACTION_INIT = "cn.j.hers.service.action.INIT";

    public InitializeService() {
        super("InitializeService");
    }

    /**
     * initialize on demand
     */
    public static void startInitialize(Context context) {
        Intent intent = new Intent(context, InitializeService.class);
        intent.setAction(ACTION_INIT);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and any action other than ACTION_INIT are ignored, so the service does
        // nothing for them.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_INIT.equals(action)) {
                initSdks(getApplicationContext());
            }
        }
    }

    /**
     * initialize application here
     */
    public static void initSdks(Context context) {
        // A failure here is only printed, so the speech and FFmpeg setup below still runs.
        try {
            //七牛DNS初始化
            PLNetworkManager.getInstance().startDnsCacheService(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SpeechUtility.createUtility(context, "appid=YOUR_IFLYTEK_APP_ID");
        //语音识别SDK初始化
        SpeechHelper.getRecognizer(context.getApplicationContext());
        //配置sdk
        AppBootstrap.getInstance().initFfmpeg(context);
    }

}
