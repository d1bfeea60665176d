package cn.j.guang.app;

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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.j.guang.AppCrashUtil;
import cn.j.guang.AppTestBase;
import cn.j.guang.ui.activity.SplashActivity;
import cn.j.guang.ui.activity.setting.patternlock.AppSetPatternActivity;
import cn.jalrevik.guang.utils.HomeWatcher;
import cn.obrovel.business.service.ActivityStackManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemPartsTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void activatedServiceRunsInTheForeground() {
        ActivatedService s = Robolectric.buildService(ActivatedService.class).create().startCommand(0, 1).get();
        assertEquals("她社区", shadowOf(shadowOf(s).getLastForegroundNotification()).getContentTitle());
    }

    @Test
    public void finishedDownloadIsOfferedForInstall() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        File apk = new File(Environment.getExternalStorageDirectory(), "x.apk");
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(server.baseUrl() + "/x.apk"))
                .setTitle("x.apk").setDestinationUri(Uri.fromFile(apk));
        long id = dm.enqueue(r);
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
}
