/*
 * Checks the settings screens. Tests tap rows found by their visible titles, then check the next
 * started intent, or use PhoneTest.api to check what the server stored. rowSwitch climbs from a
 * title's view to the row holding a given switch id. held polls a server call until its answer
 * contains a text, since switch changes are sent asynchronously. Tests that change server state
 * start with PhoneTest.newUser, and logOut clears the stored account after each test. The last
 * test enters the network test from a long press and fakes a mobile connection.
 */
package cn.j.guang.mine;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zcw.togglebutton.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.mine.setting.MyChangePWDActivity;
import cn.j.guang.ui.activity.mine.setting.MySettingActivity;
import cn.j.guang.ui.activity.mine.setting.NetTestActivity;
import cn.j.guang.ui.activity.mine.setting.NotiSettingActivity;
import cn.j.guang.ui.activity.mine.setting.PluginSettingActivity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.j.hers.business.model.user.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens' rows and switches, as the server stand-in then holds them; cache clear; the network test. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    @After
    public void logOut() {
        Account.logout();
    }

    /** The switch in the list row that shows the title. */
    private static ToggleButton rowSwitch(View root, String title, int id) {
        // The title must be on screen and some ancestor must contain the id; otherwise the climb
        // ends with an exception on the null or on a parent that is no View.
        View row = findByText(root, title);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        return row.findViewById(id);
    }

    private static boolean held(String call, String text) {
        // An exception from the call counts as not yet held, so polling retries until the 5000 ms
        // limit.
        return waitFor(() -> {
            try {
                return PhoneTest.api(call).contains(text);
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    @Test
    public void rowsOpenTheirScreensAndNotificationSwitchesHoldOnTheServer() throws Exception {
        PhoneTest.newUser();
        MySettingActivity s = launch(MySettingActivity.class, null);
        tap(findByText(s.getWindow().getDecorView(), "账号与安全"));
        // The account page is opened with the exact intent the settings screen started, so it gets
        // the same extras.
        MySettingActivity account = launch(MySettingActivity.class, shadowOf(s).getNextStartedActivity());
        tap(findByText(account.getWindow().getDecorView(), "修改密码"));
        assertEquals(MyChangePWDActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());

        tap(findByText(s.getWindow().getDecorView(), "通知设置"));
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(NotiSettingActivity.class.getName(), next.getComponent().getClassName());

        // The notification screen is launched with the intent the row started; the same intent is
        // reused below to reload it.
        NotiSettingActivity n = launch(NotiSettingActivity.class, next);
        assertTrue(waitFor(() -> findByText(n.getWindow().getDecorView(), "系统通知") != null, 5000));
        ToggleButton quiet = n.findViewById(R.id.noti_setting_free_btn);
        assertFalse(quiet.a());
        assertTrue(((ToggleButton) n.findViewById(R.id.noti_setting_reply_btn)).a());
        tap(quiet);
        assertTrue(waitFor(quiet::a, 5000));
        ToggleButton sys = rowSwitch(n.getWindow().getDecorView(), "系统通知", R.id.setting_func_item__togglebtn);
        assertTrue(sys.a());
        tap(sys);
        // After the system switch is turned off, the server's push config must report "value":0.
        assertTrue(held("getUserPushConfig", "\"value\":0"));

        // Relaunching reloads both switches from the server, so the checks show the changes were
        // stored and not only shown.
        NotiSettingActivity again = launch(NotiSettingActivity.class, next);
        assertTrue(waitFor(() -> findByText(again.getWindow().getDecorView(), "系统通知") != null, 5000));
        assertTrue(((ToggleButton) again.findViewById(R.id.noti_setting_free_btn)).a());
        assertFalse(rowSwitch(again.getWindow().getDecorView(), "系统通知", R.id.setting_func_item__togglebtn).a());
    }

    @Test
    public void aPluginsSwitchAndAddingItToMineReachTheServer() throws Exception {
        PhoneTest.newUser();
        Bundle b = new Bundle(); // as the plugin's web page opens its settings
        // The server's pluginDetail JSON is parsed with Gson into MenuPluginPluginEntity and
        // passed as "bean" inside the "tb" bundle.
        b.putSerializable("bean", new Gson().fromJson(PhoneTest.api("pluginDetail?code=tools_weather"), MenuPluginPluginEntity.class));
        PluginSettingActivity p = launch(PluginSettingActivity.class, new Intent().putExtra("tb", b));
        assertTrue(waitFor(() -> findByText(p.getWindow().getDecorView(), "接收tools_weather通知") != null, 5000));
        ToggleButton t = rowSwitch(p.getWindow().getDecorView(), "接收tools_weather通知", R.id.setting_func_item__togglebtn);
        tap(t);
        assertTrue(waitFor(() -> !t.a(), 5000));
        TextView add = p.findViewById(R.id.plugin_setting_remvefromme);
        assertEquals("添加到我的工具", add.getText().toString());
        tap(add);
        assertTrue(waitFor(p::isFinishing, 5000));
        // The screen returns result_fea_status 1. The server then reports the plugin as added,
        // with config value 0 from the switch tapped above.
        assertEquals(1, shadowOf(p).getResultIntent().getIntExtra("result_fea_status", 0));
        assertTrue(PhoneTest.api("pluginDetail?code=tools_weather").contains("\"addedToMine\":true"));
        assertTrue(PhoneTest.api("getUserPluginConfig?pluginCode=tools_weather").contains("\"value\":0"));
    }

    @Test
    public void cacheClearsAndPrivacyAndWatermarkSwitchesHoldOnTheServer() throws Exception {
        PhoneTest.newUser();
        java.io.File cached = new java.io.File(cn.j.guang.library.util.StorageUtils.getStorageDir(
                org.robolectric.RuntimeEnvironment.getApplication(), "hers"), "img.cache");
        // 4096 zero bytes in the "hers" storage dir make the screen show 4096 / 1024 = 4.00KB.
        java.nio.file.Files.write(cached.toPath(), new byte[4096]);
        MySettingActivity s = launch(MySettingActivity.class, null);
        View root = s.getWindow().getDecorView();
        assertTrue(waitFor(() -> texts(root).contains("4.00KB"), 5000)); // the size, once counted
        tap(findByText(root, "清除缓存"));
        assertTrue(PhoneTest.toast("清除缓存成功"));
        assertFalse(cached.exists());
        tap(rowSwitch(root, "图片水印", R.id.togglebtn));
        // The watermark switch sets setting_watermark_on, whose default is 1, to 0 locally; the
        // server's showWaterMark follows.
        assertTrue(waitFor(() -> PrefUtils.get("setting_watermark_on", 1) == 0, 5000));
        assertTrue(held("getUserConfig", "\"showWaterMark\":0"));

        // show_type 1 opens the settings activity as its privacy page.
        MySettingActivity privacy = launch(MySettingActivity.class, new Intent().putExtra("show_type", 1));
        ToggleButton news = rowSwitch(privacy.getWindow().getDecorView(), "允许查看我的动态", R.id.togglebtn);
        assertTrue(waitFor(news::a, 5000)); // as loaded from the server
        tap(news);
        assertTrue(waitFor(() -> !news.a(), 5000));
        assertTrue(held("getUserConfig", "\"personalNewsStatus\":0"));
    }

    @Test
    public void theNetworkTestStartsFromALongPressOnSettings() {
        MySettingActivity s = launch(MySettingActivity.class, null);
        // A long click on the main layout starts NetTestActivity, which the next started intent
        // shows.
        s.findViewById(R.id.layout_activity_setting_mainui).performLongClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(NetTestActivity.class.getName(), next.getComponent().getClassName());
        NetTestActivity n = launch(NetTestActivity.class, next);
        TextView log = n.findViewById(R.id.print_tv), button = n.findViewById(R.id.bottom_btn);
        // The connected mobile network is set after launch and before the tap, so the run the tap
        // starts sees it; its log must then start with "net = 4g".
        shadowOf(n.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 19, true, NetworkInfo.State.CONNECTED)); // on LTE with carrier aggregation
        tap(button);
        assertTrue(waitFor(() -> log.getText().toString().startsWith("net = 4g"), 10000));
        // no ping program on this host: the test stops with the error and offers a retry
        assertTrue(waitFor(() -> "重新检测".contentEquals(button.getText()), 10000));
    }
}
