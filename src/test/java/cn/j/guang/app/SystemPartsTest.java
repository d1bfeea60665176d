package cn.j.guang.app;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.j.guang.AppCrashUtil;
import cn.j.hers.business.model.PullEntity;
import cn.jalrevik.guang.service.InitializeService;
import cn.obrovel.business.service.NetStateReceiver;
import cn.obrovel.core.SpeechHelper;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.login.UserSession;
import android.net.ConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import cn.j.guang.AppTestBase;
import cn.j.guang.ui.activity.SchemeActivity;
import cn.j.guang.ui.activity.SplashActivity;
import cn.j.guang.ui.activity.setting.patternlock.AppSetPatternActivity;
import cn.jalrevik.guang.utils.HomeWatcher;
import cn.obrovel.business.service.ActivityStackManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemPartsTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void activatedServiceRunsInTheForeground() {
        ActivatedService s = Robolectric.buildService(ActivatedService.class).create().startCommand(0, 1).get();
        android.app.Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("她社区", shadowOf(n).getContentTitle());
        // from Android 8 the system refuses a foreground notification without a channel of the app's
        assertTrue(app.getSystemService(android.app.NotificationManager.class).getNotificationChannel(String.valueOf(n.getChannelId())) != null);
    }

    @Test
    public void theAppsApkLinkIsDownloadedAndOfferedForInstall() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://app_download/android={" + server.baseUrl() + "/x.apk}")));
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = shadowOf(dm).getRequestCount() - 1; // the one the link queued (ids count from 0 here)
        DownloadManager.Request r = shadowOf(dm).getRequest(id);
        assertEquals(server.baseUrl() + "/x.apk", shadowOf(r).getUri().toString());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "x.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(r).getDestination());
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        assertEquals("x.apk 下载完成", ShadowToast.getTextOfLatestToast());
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(i);
        assertEquals("application/vnd.android.package-archive", started.get(started.size() - 1).getType());
    }

    @Test
    public void comingBackAfterALongBreakShowsTheSplashAgain() {
        // registered as MainActivity registers it
        IntentFilter filter = new IntentFilter("action_app_backgrounded");
        filter.addAction("action_app_foregrounded");
        app.registerReceiver(new AppBackgroundedReceiver(), filter);
        Robolectric.buildActivity(AppSetPatternActivity.class).setup();
        long away = ActivityStackManager.getInstance().getBackgroundTime() + Duration.ofMinutes(16).toMillis() - SystemClock.elapsedRealtime();
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, away)));
        app.sendBroadcast(new Intent("action_app_foregrounded"));
        idle();
        Intent next;
        do next = shadowOf(app).getNextStartedActivity(); while (next != null && !SplashActivity.class.getName().equals(next.getComponent().getClassName()));
        assertTrue(next != null && next.getBooleanExtra("eis_splash", false));
    }

    @Test
    public void homeKeyReachesTheListener() {
        HomeWatcher w = new HomeWatcher(app);
        int[] home = {0};
        w.addListener(new HomeWatcher.HomeListener() {
            public void onHomePressed() { home[0]++; }
            public void onRecentAppsPressed() { }
        });
        w.startWatching();
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "lock"));
        idle();
        w.stopWatching();
        assertEquals(1, home[0]);
    }

    @Test
    public void crashIsWrittenDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(null); // an earlier test's app installed one with its own files folder
        AppCrashUtil.initCrashReporter(app);
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); });
        t.start();
        t.join();
        Thread.setDefaultUncaughtExceptionHandler(null);
        File[] files = new File(app.getFilesDir(), "crash").listFiles();
        boolean written = false;
        for (File f : files == null ? new File[0] : files) {
            written |= new String(java.nio.file.Files.readAllBytes(f.toPath())).contains("boom");
        }
        assertTrue(written);
    }

    @Test
    public void initializeServiceSetsUpSpeech() {
        SpeechHelper.recognizer = null;
        Intent i = new Intent(app, InitializeService.class).setAction("cn.j.hers.service.action.INIT");
        Robolectric.buildIntentService(InitializeService.class, i).create().handleIntent(); // on to ffmpeg's ARM probe, which ends it
        assertTrue(SpeechHelper.recognizer != null);
    }

    @Test
    public void networkChangeIsReportedToTheServer() throws Exception {
        UserSession.saveAccount("101", "1", "小雨", "", "BBS", "1", null);
        List<String> asked = new java.util.concurrent.CopyOnWriteArrayList<>(); // what reaches the server the app is pointed at
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        probe.createContext("/", x -> { asked.add(x.getRequestURI().getPath()); x.sendResponseHeaders(200, -1); x.close(); });
        probe.start();
        AppConfig.forumUrl = "http://127.0.0.1:" + probe.getAddress().getPort();
        try {
            new NetStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertTrue(waitFor(() -> asked.contains("/api/environmentRecord"), 5000));
        } finally {
            probe.stop(0);
        }
    }

    @Test
    public void serverNoticeOpensTheInnerDialog() {
        launch(cn.j.guang.ui.activity.mine.setting.MySettingActivity.class, null);
        PullEntity e = new PullEntity();
        e.cueWay = 5;
        e.showContent = new PullEntity.PullShowContent();
        e.showContent.height_pct = e.showContent.weight_pct = 50;
        e.showContent.content_html = "<p>hi</p>";
        new ServerBroadcastReceiver().onReceive(app, new Intent("action_pull_service_hers").putExtra("bean", e));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof cn.j.guang.ui.dialog.alert.AppInnerNotifyDialog);
    }

    @Test
    public void serverBannerLeavesWhenItsStayTimeIsUp() {
        launch(cn.j.guang.ui.activity.mine.setting.MySettingActivity.class, null);
        showBanner();
        android.widget.PopupWindow banner = shadowOf(app).getLatestPopupWindow();
        assertTrue(banner.isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(banner.isShowing());
    }

    @Test
    public void aSecondBannerTakesTheFirstOnesPlaceForItsOwnStayTime() {
        launch(cn.j.guang.ui.activity.mine.setting.MySettingActivity.class, null);
        showBanner();
        android.widget.PopupWindow first = shadowOf(app).getLatestPopupWindow();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        showBanner();
        android.widget.PopupWindow second = shadowOf(app).getLatestPopupWindow();
        assertFalse(first.isShowing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the first one's stay time
        assertTrue(second.isShowing());
    }

    @Test
    public void aBannerDraggedUpSlidesOutOnce() {
        launch(cn.j.guang.ui.activity.mine.setting.MySettingActivity.class, null);
        showBanner();
        android.view.View banner = shadowOf(app).getLatestPopupWindow().getContentView();
        banner.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 20, 60, 0));
        banner.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_MOVE, 20, 40, 0));
        android.view.animation.Animation exit = banner.getAnimation();
        banner.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 40, android.view.MotionEvent.ACTION_MOVE, 20, 20, 0));
        assertTrue(banner.getAnimation() == exit);
    }

    /** A top banner from the server that stays 3 s. */
    private void showBanner() {
        PullEntity e = new PullEntity();
        e.showStye = 2;
        e.showContent = new PullEntity.PullShowContent();
        e.showContent.text = "hi";
        e.stayTime = 3000;
        new ServerBroadcastReceiver().onReceive(app, new Intent("action_pull_service_hers").putExtra("bean", e));
    }
}
