/*
 * Exercises the app's links to outside services and SDKs under Robolectric: image upload, ad
 * config parsing and fallbacks, sharing, device id, push messages, file and app downloads, and
 * WeChat replies. Most tests start an asynchronous job, collect its callback or broadcast into a
 * list, and poll that list with waitFor. Downloads are then checked byte for byte against a fresh
 * fetch of the same URL. Download tests first mark external storage mounted and register StatFs
 * sizes, so the download code sees mounted storage with free blocks. Singletons such as AdManager,
 * DownLoadManager and the DownloadAppReceiver observers outlive a call, so tests use fresh URLs or
 * distinct app ids.
 */
package cn.j.guang.services;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cmcm.picks.down.DownLoadHelper;
import com.cmcm.picks.down.application.DownloadJarApplication;
import com.cmcm.picks.down.broadcast.DownloadAppReceiver;
import com.cmcm.picks.down.file.BaseQueueManager;
import com.cmcm.picks.down.inter.DownloadMgr;
import com.cmcm.picks.down.logic.basic.DownLoadAppManager;
import com.cmcm.picks.down.logic.bean.DownloadInfo;
import com.cmcm.picks.init.DownloadService;
import com.cmcm.picks.model.AdInfo;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.j.guang.AppTestBase;
import cn.j.guang.JcnApplication;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.wxapi.WXEntryActivity;
import cn.j.hers.wxapi.WXPayEntryActivity;
import cn.j.guang.ui.activity.market.DetailActivity;
import cn.jalrevik.guang.app.content.JcnPushIntentService;
import cn.jalrevik.guang.app.content.XiaoMiPushMessageReceiver;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.model.ads.JcnSplashAd;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.plugin.down.DownLoadManager;
import cn.j.hers.business.share.ShareHelper;
import cn.j.hers.business.share2.ShareCallback;
import cn.j.hers.business.util.PostStateManager;
import cn.j.hers.business.util.UploadInfo;
import cn.talrolor.hers.business.AppConfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest extends AppTestBase {

    @Test
    public void anImageUploadReachesTheServer() throws Exception {
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.jpg");
        byte[] bytes = "a picture".getBytes();
        Files.write(pic.toPath(), bytes);
        List<String> urls = new ArrayList<>();
        PostStateManager.getInstance().uploadImages(Collections.singletonList(pic.getPath()), new PostStateManager.UploadListener() {
            public void onUploadProgress(int pos, String path, UploadInfo info, double progress) { }
            public void onUploadSuccess(int pos, String path, UploadInfo info, String finalUrl) { urls.add(finalUrl); }
            // A failure is recorded too, so the wait ends at once instead of timing out. The URL
            // constructor below then rejects the "failed: " text and the test fails with the
            // reason.
            public void onUploadFailure(int pos, String path, UploadInfo info, String reason) { urls.add("failed: " + reason); }
        });
        assertTrue(waitFor(() -> !urls.isEmpty(), 10000));
        // Reading the returned URL must give back exactly the bytes written, which shows the
        // server stored the upload.
        try (InputStream in = new URL(urls.get(0)).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void theServersAdConfigIsParsedAndASlotTakesItsNoAdPath() throws Exception {
        AdManager.init(RuntimeEnvironment.getApplication());
        List<JSONObject> start = new ArrayList<>();
        // getJsonSync blocks, so it runs on its own thread while the test thread polls.
        new Thread(() -> start.add(HttpClient.getJsonSync(AppConfig.mobileApiUrl + "/api/startConfig"))).start();
        assertTrue(waitFor(() -> !start.isEmpty(), 10000));
        // Only the "advert" object of the start config goes to updateConfig, parsed with Gson's
        // JsonParser.
        AdManager.getInstance().updateConfig(JsonParser.parseString(start.get(0).getJSONObject("advert").toString()));
        assertTrue(AdManager.getInstance().isAdEnabled(AdConfig.Area.splash));
        assertTrue(AdManager.getInstance().isAdEnabled(AdConfig.Area.stream));
        assertFalse(AdManager.getInstance().isAdEnabled(AdConfig.Area.homescreen));
        AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.stream);
        // The never-true wait gives the stream ad request 1500 ms to finish; popNativeAd(0) then
        // gives null, the slot's no-ad path.
        waitFor(() -> false, 1500);
        assertNull(AdManager.getInstance().popNativeAd(0));
    }

    @Test
    public void aCachedAdConfigThatIsNoObjectOrHasAWordForItsSplashTimeLeavesTheAdsAtTheirDefaults() {
        // There are two cached configs: a JSON array, and an object whose splash_showmillis is a
        // word. Neither may replace the defaults.
        for (String cached : new String[]{"[]", "{\"region\": [\"splash\"], \"splash_showmillis\": \"soon\"}"}) {
            PrefUtils.putPref("jcn_ad_config", cached);
            // init reads jcn_ad_config from preferences, so calling it for each case parses that
            // case's text.
            AdManager.init(RuntimeEnvironment.getApplication());
            assertTrue(AdManager.getInstance().isAdEnabled(AdConfig.Area.homescreen)); // on by default, off in the server's config
        }
    }

    @Test
    public void aCachedAdConfigWithAPositionSectionWithoutItsStepOrAChannelWithoutItsRankKeepsTheRest() {
        // The stream position section has "first" but no step, and the first splash channel has no
        // rank.
        PrefUtils.putPref("jcn_ad_config", "{\"region\": [\"stream\"], \"area\": [\"stream\"], \"position\": {\"stream\": {\"first\": [3]}},"
                + " \"splash\": [{\"channel\": \"self\", \"proportion\": 100}, {\"channel\": \"self\", \"rank\": 1, \"proportion\": 100}]}");
        AdManager.init(RuntimeEnvironment.getApplication());
        assertTrue(AdManager.getInstance().isAdEnabled(AdConfig.Area.stream));
        assertFalse(AdManager.getInstance().isAdEnabled(AdConfig.Area.homescreen));
        // The primary rule still gets a limit of 30, and only the ranked splash channel is kept,
        // so the list holds 1.
        assertEquals(30, AdManager.getInstance().getConfig().getPosition().getPrimaryRule().limit);
        assertEquals(1, AdManager.getInstance().getConfig().getSplashChannels().size());
    }

    @Test
    public void aSplashAdWithoutItsReportAddressesIsDropped() {
        // reportPvUrl is null, so fromJson returns null instead of an ad.
        assertNull(JcnSplashAd.fromJson(JsonParser.parseString("{\"startAd\": {\"picUrl\": \"/pic/p1.png\", \"adMd5\": \"m1\", \"url\": \"\", \"webTitle\": \"\","
                + " \"startTime\": 0, \"endTime\": 0, \"showMillis\": 3000, \"reportFlag\": 0, \"reportPvUrl\": null}}").getAsJsonObject()));
    }

    @Test
    public void aShareWithoutTheAppGivesItsInstallHintAndQqAndWeiboSharesReportFailureWhenTheyCantShare() {
        Activity post = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> result = new ArrayList<>();
        ShareCallback record = new ShareCallback() {
            public void onSuccess() { result.add("ok"); }
            public void onFailure() { result.add("failed"); }
            public void onCancel() { result.add("cancelled"); }
            public void onError(String hint) { result.add(hint); }
        };
        // No WeChat package is installed, so the WXSESSION share reports only the platform's
        // install hint through onError.
        ShareHelper.newInstance().init(post).createHandlers().share(post, ShareHelper.SharePlatform.WXSESSION,
                "title", "text", "http://x/post/1", null, record);
        idle();
        assertEquals(Collections.singletonList(ShareHelper.SharePlatform.WXSESSION.getInstallHint()), result);
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Installing a PackageInfo under QQ's package name makes the share code treat QQ as
        // present.
        shadowOf(post.getPackageManager()).installPackage(qq); // QQ is there, but the QQ stand-in signs no one in
        result.clear();
        ShareHelper.newInstance().init(post).createHandlers().share(post, ShareHelper.SharePlatform.QQ,
                "title", "text", "http://x/post/1", null, record);
        idle();
        assertEquals(Collections.singletonList("failed"), result);
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        // result isn't cleared before the Weibo share, so the list ends with QQ's failure followed
        // by Weibo's.
        shadowOf(post.getPackageManager()).installPackage(weibo); // Weibo is there, but its stand-in can't take the share
        ShareHelper.newInstance().init(post).createHandlers().share(post, ShareHelper.SharePlatform.SINA,
                "title", "text", "http://x/post/1", null, record);
        idle();
        assertEquals(Arrays.asList("failed", "failed"), result);
    }

    @Test
    public void withoutAnOaidTheAppKeepsAnIdOfItsOwn() {
        // key_uuid is already non-empty when the test starts, without any OAID.
        assertFalse(PrefUtils.getPref("key_uuid", "").isEmpty()); // JcnApplication asked for the OAID at its start
    }

    @Test
    public void aPushMessageBecomesANotificationWhoseClickOpensTheScreenItNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup(); // the app is running
        MiPushMessage msg = new MiPushMessage();
        msg.setTitle("New reply");
        msg.setDescription("someone replied");
        msg.setContent("{\"OP\":\"Detail\",\"TP\":\"post\",\"ID\":\"7\"}");
        // The intent is the push SDK's pass-through broadcast: its action, the pass-through type
        // and the message extra. onReceive is called directly with it.
        Intent push = new Intent(PushMessageReceiver.ACTION).putExtra(PushMessageReceiver.EXTRA_TYPE, PushMessageReceiver.TYPE_PASS_THROUGH)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, msg);
        new XiaoMiPushMessageReceiver().onReceive(app, push);
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The last posted notification is the one this push created.
        Notification n = shown.get(shown.size() - 1);
        assertEquals("New reply", shadowOf(n).getContentTitle().toString());
        // Sending the content intent and running idle records the start on the application's
        // shadow. The JSON's ID "7" arrives as the "detail-intent" extra.
        n.contentIntent.send();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("7", opened.getStringExtra("detail-intent"));
    }

    @Test
    public void aGetuiPushWithoutAPayloadOpensTheMainScreenOfTheRunningApp() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup(); // the app is running
        Intent push = new Intent(app, JcnPushIntentService.class).putExtra(GTIntentService.EXTRA_MESSAGE,
                new GTTransmitMessage("app", "task", "msg", null, app.getPackageName(), "cid"));
        // create and then startCommand deliver the push intent to the service as the system would,
        // with start id 1.
        Robolectric.buildService(JcnPushIntentService.class, push).create().startCommand(0, 1);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedPushThatNamesNoScreenOpensTheHomeScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(Activity.class).setup(); // the app is running
        MiPushMessage msg = new MiPushMessage();
        msg.setContent("{\"OP\":\"Home\"}");
        // The click callback is called directly, without any notification.
        new XiaoMiPushMessageReceiver().onNotificationMessageClicked(app, msg);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDownloadWritesTheServersFileAndAPluginIsRefusedOnThisAndroid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with room
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        String url = AppConfig.mobileApiUrl + "/pic/effect" + System.nanoTime() + ".zip";
        List<String> done = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { done.add(i.getStringExtra("filePath")); }
        }, new IntentFilter(DownLoadManager.ACTION_DOWN_LOAD_SUCCESS));
        assertEquals(-1, DownLoadManager.getInstance().addTask(url, true)); // the plugin host needs Android < 9
        // A plain file download is accepted with 1 and ends with a success broadcast that carries
        // its filePath.
        assertEquals(1, DownLoadManager.getInstance().addTask(url, false));
        assertTrue(waitFor(() -> !done.isEmpty(), 10000));
        try (InputStream in = new URL(url).openStream()) {
            // The saved file must equal a fresh fetch of the same URL byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(done.get(0)).toPath()));
        }
    }

    @Test
    public void aDownloadWhoseServerSendsNoLengthIsWrittenWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        byte[] body = "a song package sent in chunks".getBytes("UTF-8");
        // Port 0 lets the JDK's HttpServer pick a free port, which the task's URL reads back.
        com.sun.net.httpserver.HttpServer origin = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", x -> { x.sendResponseHeaders(200, 0); x.getResponseBody().write(body); x.close(); }); // chunked: no length
        origin.start();
        List<String> done = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { done.add(i.getStringExtra("filePath")); }
        }, new IntentFilter(DownLoadManager.ACTION_DOWN_LOAD_SUCCESS));
        try {
            DownLoadManager.getInstance().addTask("http://127.0.0.1:" + origin.getAddress().getPort() + "/song" + System.nanoTime() + ".zip", false);
            assertTrue(waitFor(() -> !done.isEmpty(), 10000));
            assertArrayEquals(body, Files.readAllBytes(new File(done.get(0)).toPath()));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            origin.stop(0);
        }
    }

    @Test
    public void theAppDownloadServiceDownloadsAnAdsAppIntoItsFolderAndReportsItsProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with room
        // Both external storage and /data get StatFs sizes.
        for (File f : new File[] {Environment.getExternalStorageDirectory(), new File("/data")}) ShadowStatFs.registerStats(f, 100000, 100000, 100000);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>()); // the provider's folders are this test's, not an earlier one's
        AdInfo ad = new Gson().fromJson("{appId: 77, name: 'Game', pkg: 'com.example.game', downloadUrl: '"
                + AppConfig.mobileApiUrl + "/pic/game.apk'}", AdInfo.class); // as an ad's answer carries it
        List<Integer> progress = new ArrayList<>(); // as the manifest's DownloadAppReceiver reports the progress broadcasts
        // Only appId 77 is recorded, since other downloads' broadcasts reach the same observer
        // list.
        DownloadAppReceiver.regObserver((percent, pkg, appId, status) -> { if (appId == 77) progress.add(percent); });
        // onBind gives the service's binder; the test then waits until DownloadMgr reports its
        // init, for up to 5000 ms.
        IBinder binder = Robolectric.buildService(DownloadService.class).create().get().onBind(new Intent());
        waitFor(DownloadMgr::isInit, 5000);
        // The request carries posid "1" and the ad. replyTo is a main-looper Messenger whose
        // handler takes every reply.
        Message msg = Message.obtain(null, 3);
        msg.getData().putString("posid", "1");
        msg.getData().putSerializable("ad", ad);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> true));
        new Messenger(binder).send(msg);
        // Polls until the helper finds the finished APK for this ad and position.
        assertTrue(waitFor(() -> DownLoadHelper.getInstance(app).getDownedApkFile(ad, "1") != null, 10000));
        try (InputStream in = new URL(ad.getDownloadUrl()).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(DownLoadHelper.getInstance(app).getDownedApkFile(ad, "1").toPath()));
        }
        assertTrue(progress.toString(), waitFor(() -> progress.contains(100), 5000));
        Intent install; // the auto-install; from Android 7 a file: address that leaves the app crashes it
        // Pops started activities until one has the APK MIME type or none are left. Its data must
        // use the content scheme, not a file path.
        do install = shadowOf(app).getNextStartedActivity(); while (install != null && !"application/vnd.android.package-archive".equals(install.getType()));
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void aProgressListenerMayUnregisterItselfWhenItsDownloadIsDone() {
        // Sets the download library up with the application, as DownloadMgr's init would.
        DownloadJarApplication.getInstance().onCreate(RuntimeEnvironment.getApplication()); // as DownloadMgr's init does
        List<Integer> progress = new ArrayList<>();
        DownloadAppReceiver.regObserver(new DownloadAppReceiver.IProgressListener() {
            public void progressListener(int percent, String pkg, int appId, int status) {
                progress.add(percent);
                if (percent == 100) DownloadAppReceiver.unRegObserver(this); // waits for the end only
            }
        });
        DownLoadAppManager.updateDownLoadStatus(78, 0, 100);
        // Two status updates for app 78 both report 100; the second comes after the listener
        // removed itself.
        DownLoadAppManager.updateDownLoadStatus(78, 0, 100);
        idle();
        // One entry shows the second update no longer reached the listener, and that unregistering
        // inside the callback didn't break the delivery.
        assertEquals(Collections.singletonList(100), progress);
    }

    @Test
    public void anAppQueuedJustAsTheDownloadQueueRunsEmptyIsStillDownloaded() {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> ran = new CopyOnWriteArrayList<>();
        DownloadInfo first = new DownloadInfo(), second = new DownloadInfo();
        first.setAppid(1);
        second.setAppid(2);
        BaseQueueManager queue = new BaseQueueManager() {
            public boolean doAction(Object item, Context c) { ran.add(((DownloadInfo) item).getAppid()); return true; }
            // When the first item is done, doFinish queues the second; the queue must still run
            // it, and in order.
            public void doFinish() { if (ran.size() == 1) handelQueue(second, app); } // the worker has just seen the queue empty
        };
        queue.handelQueue(first, app);
        // The wait's result is ignored; the assertion below shows both ran in order.
        waitFor(() -> ran.size() == 2, 3000);
        assertEquals(Arrays.asList(1, 2), ran);
    }

    /** A reply as WeChat sends it back to the app's entry screen (built with the WeChat SDK's own channel). */
    private static Intent fromWeChat(String entry, BaseResp resp) {
        // Sends the response bundle through the WeChat SDK's MMessageActV2 to the named entry
        // class. The test then pops that start and adds the wx_token_key extra the entry screen
        // receives.
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void weChatRepliesReachTheShareCallbackAndAnUnpaidPaymentClosesItsScreen() {
        Activity post = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> result = new ArrayList<>();
        // The share callback is set on the component that initComponent returns for the post
        // screen.
        JcnApplication.getApp().initComponent(post).setCallback(new ShareCallback() {
            public void onSuccess() { result.add("ok"); }
            public void onFailure() { result.add("failed"); }
            public void onCancel() { result.add("cancelled"); }
            public void onError(String hint) { result.add(hint); }
        });
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled share response reaches the callback as "cancelled", and the entry screen is
        // finishing right after create.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(WXEntryActivity.class.getName(), shared)).create().get().isFinishing());
        assertEquals(Collections.singletonList("cancelled"), result);
        PayResp unpaid = new PayResp();
        unpaid.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled payment makes the pay entry screen finish right after create.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(WXPayEntryActivity.class.getName(), unpaid)).create().get().isFinishing());
    }
}
