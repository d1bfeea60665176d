package cn.j.guang.services;

import android.app.Activity;

import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.j.guang.AppTestBase;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.network.HttpClient;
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
            public void onUploadFailure(int pos, String path, UploadInfo info, String reason) { urls.add("failed: " + reason); }
        });
        assertTrue(waitFor(() -> !urls.isEmpty(), 10000));
        try (InputStream in = new URL(urls.get(0)).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void theServersAdConfigIsParsedAndASlotTakesItsNoAdPath() throws Exception {
        AdManager.init(RuntimeEnvironment.getApplication());
        List<JSONObject> start = new ArrayList<>();
        new Thread(() -> start.add(HttpClient.getJsonSync(AppConfig.mobileApiUrl + "/api/startConfig"))).start();
        assertTrue(waitFor(() -> !start.isEmpty(), 10000));
        AdManager.getInstance().updateConfig(JsonParser.parseString(start.get(0).getJSONObject("advert").toString()));
        assertTrue(AdManager.getInstance().isAdEnabled(AdConfig.Area.splash));
        assertTrue(AdManager.getInstance().isAdEnabled(AdConfig.Area.stream));
        assertFalse(AdManager.getInstance().isAdEnabled(AdConfig.Area.homescreen));
        AdManager.getInstance().getNativeProxy().getAd(AdConfig.Area.stream);
        waitFor(() -> false, 1500);
        assertNull(AdManager.getInstance().popNativeAd(0));
    }

    @Test
    public void aWeChatShareWithoutWeChatReportsTheInstallHint() {
        Activity post = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> result = new ArrayList<>();
        ShareHelper.newInstance().init(post).createHandlers().share(post, ShareHelper.SharePlatform.WXSESSION,
                "title", "text", "http://x/post/1", null, new ShareCallback() {
                    public void onSuccess() { result.add("ok"); }
                    public void onFailure() { result.add("failed"); }
                    public void onCancel() { result.add("cancelled"); }
                    public void onError(String hint) { result.add(hint); }
                });
        idle();
        assertEquals(Collections.singletonList(ShareHelper.SharePlatform.WXSESSION.getInstallHint()), result);
    }
}
