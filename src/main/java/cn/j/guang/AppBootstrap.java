/*
 * Runs the app's startup work in two stages through one shared instance. initApplication runs
 * while the Application is created (JcnApplication.initModules calls it) and pre-initialises
 * networking, images, uploads and Umeng. initActivity does the heavier SDK setup once an Activity
 * exists, including full Umeng init, push, ads and a connectivity receiver, and much of it is
 * limited to the main process via KeyboardUtils.isMainProcess. Location is started separately
 * through initLocation or startLocation, which share locationClient and locationServiceStarted,
 * while ffmpeg loading only records success in ffmpegLoaded.
 */
package cn.j.guang;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import cn.j.guang.library.net.HostResolver;
import cn.j.guang.library.util.ActivityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.plugin.WifiReceiver;
import cn.jalrevik.guang.service.InitializeService;
import cn.jalrevik.guang.service.RedDotManager;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.adapters.GdtAdProvider;
import cn.j.hers.business.ad.adapters.LiebaoNativeAdLoader;
import cn.j.hers.business.ad.adapters.TouTiaoRewardVideoLoader;
import cn.talrolor.hers.business.login.PostDetailDao;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.stats.NetworkStats;
import cn.j.hers.business.util.KeyboardUtils;
import cn.j.hers.business.util.SenseLicenseUpdater;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.igexin.sdk.PushManager;
import com.morgoo.helper.Log;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Date;

public class AppBootstrap {

    /**
     * Created on the first getInstance call and never reset afterwards.
     */
    private static AppBootstrap instance;

    /**
     * Agreement is not stored in this class: it toggles HostResolver, and isAgreed reads it back
     * from the same place, so the two always agree.
     */
    public static void setAgreed(boolean agreed) {
        HostResolver.setEnabled(agreed);
    }

    public static boolean isAgreed() {
        return HostResolver.isEnabled();
    }

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner check stops two threads that both saw null from each creating an instance.
     */
    public static AppBootstrap getInstance() {
        if (instance == null) {
            synchronized (AppBootstrap.class) {
                if (instance == null) {
                    instance = new AppBootstrap();
                }
            }
        }
        return instance;
    }

    /**
     * Runs in every process that calls it; the networking library and image loader start only in
     * the main process, while UploadManager and the Umeng pre-init run everywhere.
     */
    public void initApplication(Application application) {
        if (KeyboardUtils.isMainProcess(application)) {
            com.androidnetworking.AndroidNetworking.initialize(application.getApplicationContext());
            ImageLoader.getInstance().init(application.getApplicationContext());
        }
        UploadManager.getInstance().init();

        // The tag from com.e.a.a.a_2.a wins, and when it is null or empty the channel from
        // ActivityUtils is used; initUmeng repeats the same fallback for the full init.
        String tag = com.e.a.a.a_2.a(application);
        if (TextUtils.isEmpty(tag)) {
            tag = ActivityUtils.getChannel(application);
        }
        UMConfigure.preInit(application, "YOUR_UMENG_APP_KEY", tag);
    }

    /**
     * Umeng is fully initialised before its debug and crash settings are applied. Face models, the
     * licence update and SDK init run only in the main process, while push, the business
     * component, the post cache and the ad SDK inits run in every process that calls this.
     */
    public void initActivity(Activity activity) {
        NetworkStats.configure(false);

        initUmeng(activity);
        MobclickAgent.setDebugMode(false);
        MobclickAgent.setCatchUncaughtExceptions(true);

        // Overwrites Member-miei on every call; the OAID callback in JcnApplication writes the
        // same key, so whichever runs last wins.
        String mei = ScreenUtils.getOaid((Context) activity);
        PrefUtils.putPref("Member-miei", mei);
        if (KeyboardUtils.isMainProcess(activity)) {
            // 加载人脸检测模型
            initFaceModels(activity.getApplicationContext());
            SenseLicenseUpdater.updateLicense();
            // Only API 24 and 25 (above M, below O) take the direct initSdks path; every other
            // level goes through InitializeService.startInitialize.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                InitializeService.initSdks(activity);
            } else {
                InitializeService.startInitialize(activity);
            }
            onAppStart(activity);
        }
        initPush(activity);

        JcnBizApplication.getInstance().initComponent(activity);

        PostDetailDao.getInstance().loadCache();

        LiebaoNativeAdLoader.initSdk(activity);
        GdtAdProvider.initSdk(activity);
        // TouTiao receives the JcnBizApplication instance rather than the activity.
        TouTiaoRewardVideoLoader.init(JcnBizApplication.getInstance());
        // Unlike the ad SDK calls above, AdManager is limited to the main process.
        if (KeyboardUtils.isMainProcess(activity)) {
            AdManager.init(activity.getApplicationContext());
        }

        // 初始化网络监测
        registerWifiReceiver(activity.getApplicationContext());

    }

    /**
     * 友盟初始化
     */
    private void initUmeng(Context context) {
        String tag = com.e.a.a.a_2.a(context);
        if (TextUtils.isEmpty(tag)) {
            tag = ActivityUtils.getChannel(context);
        }
        UMConfigure.init(context, "YOUR_UMENG_APP_KEY",
                tag, UMConfigure.DEVICE_TYPE_PHONE, null);
    }

    /**
     * 个推初始化，小米手机不初始化
     */
    public void initPush(Context context) {
        // Xiaomi devices skip push setup entirely, and a null context is also a no-op.
        if (ScreenUtils.isXiaomi()) {
            return;
        }

        if (context != null) {
            PushManager.getInstance().initialize(context.getApplicationContext());
        }

    }

    /**
     * Registers only in the main process. The receiver is never unregistered here, so each further
     * initActivity call in that process registers another one.
     */
    private void registerWifiReceiver(Context context) {
        if (!KeyboardUtils.isMainProcess(context)) {
            return;
        }
        WifiReceiver wifiReceiver = new WifiReceiver();
        // One WifiReceiver listens for connectivity changes and for two custom plugin actions.
        IntentFilter wifiFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        //插件退出
        wifiFilter.addAction("jcn.plugin.exit");
        wifiFilter.addAction("ACTION_PLUGIN_SHAREE");
        context.registerReceiver(wifiReceiver, wifiFilter);
    }

    /**
     * Empty hook, called from initActivity in the main process only.
     */
    private void onAppStart(Context context) {
    }

    /**
     * Set to true only in onSuccess; it stays false on a failed load or when
     * FFmpegNotSupportedException is caught and ignored.
     */
    public static boolean ffmpegLoaded;

    public void initFfmpeg(Context context) {
        FFmpeg fmmgRunner = FFmpeg.getInstance(context);
        try {
            fmmgRunner.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                    ffmpegLoaded = true;
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
        }
    }

    /**
     * 初始化人脸检测模型
     */
    private void initFaceModels(Context context) {
        // Copies the four cascade files out of assets, then passes the licence file name to
        // com.sensetime.stmobile.a.d_2.a.
        FileUtils.copyAsset(context, "haarcascade_frontalface_alt2.xml");
        FileUtils.copyAsset(context, "haarcascade_mcs_eyepair_big.xml");
        FileUtils.copyAsset(context, "haarcascade_mcs_lefteye.xml");
        FileUtils.copyAsset(context, "haarcascade_mcs_righteye.xml");
        com.sensetime.stmobile.a.d_2.a("SenseME.lic", context);
    }

    private LocationClient locationClient = null;

    /**
     * True once startLocationService has returned without an exception; startLocation uses it to
     * decide between starting the service and starting only the client.
     */
    public boolean locationServiceStarted;

    /**
     * Builds a fresh client on each call, replacing any earlier one, and the listener stops the
     * client on the first callback, so each start yields one result.
     */
    public void initLocation(Context context) {
        locationClient = new LocationClient(context);
        locationClient.setLocOption(createLocationOption());
        locationClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                // Stopping on the first callback matches the single-shot scan span of 0 set in the
                // options.
                locationClient.stop();
                // A fix at exactly 0,0 counts as no fix. For example, longitude 0 with latitude 0
                // is dropped, while longitude 0 with latitude 31.2 is kept.
                if (location != null && (location.getLongitude() != 0 || location.getLatitude() != 0)) {
                    Log.d("initBDLocation", "获取到地理位置:" + location.getLongitude());

                    String longitude = StringFormatUtils.formatDecimal(location.getLongitude());
                    String latitude = StringFormatUtils.formatDecimal(location.getLatitude());

                    PrefUtils.putPref("Location_Longitude", longitude);
                    PrefUtils.putPref("Location_Latitude", latitude);
                    PrefUtils.putPref("key-address-city", location.getCity());
                    PrefUtils.putPref("key-address", location.getAddrStr());
                    // Stores the time of this fix in milliseconds.
                    PrefUtils.putPref("Member-lbs-time", (new Date()).getTime());

                    // Reloaded only after a valid fix has been saved.
                    RedDotManager.load(context);
                }

            }
        });

        // The service is started before the client; if starting the service fails, the client
        // still starts.
        startLocationService(context);
        locationClient.start();

    }

    /*设置相关参数*/
    private LocationClientOption createLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //设置定位模式
        option.setCoorType("bd09ll"); //返回百度经纬度坐标系
        option.setScanSpan(0); //设置发起定位请求的间隔时间为0ms，单次定位
        option.setIsNeedAddress(true); //返回的定位结果包含地址信息
        option.setOpenGps(true); //打开gps定位
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true); //返回的定位结果包含poi
        option.setIgnoreKillProcess(false); //定位SDK内部是一个Service，并放到了独立进程。
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false); //通过设置这个开关，设置是否需要过滤GPS仿真结果，默认需要即参数为false。
        return option;
    }

    private void startLocationService(Context context) {
        try {
            // Any exception is caught and printed, leaving locationServiceStarted false so a later
            // startLocation tries again.
            context.startService(new Intent(context, com.baidu.location.f.class));
            locationServiceStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three cases: with no client yet, initLocation creates one and starts it; with a client whose
     * service never started, only the service start is retried and the client is not started;
     * otherwise the existing client is started again.
     */
    public void startLocation() {
        if (locationClient != null) {
            if (!locationServiceStarted) {
                startLocationService(JcnApplication.getAppContext());
            } else {
                locationClient.start();
            }
        } else {
            initLocation(JcnApplication.getAppContext());
        }

    }

}
