/*
 * Robolectric tests of the app's first start: the privacy prompt in StartActivity, where
 * SplashActivity goes next and how its ad view behaves, and what MainActivity's tabs first show.
 * The @Before method resets three preferences so every test begins as a first run that has not
 * agreed yet. The next helper reads started activities one at a time, so a test can drain them and
 * then compare class names. Screens that fill from network answers are polled with waitFor, mostly
 * up to 5000 ms, and the signed-in test logs out in a finally block so its account does not carry
 * into later tests.
 */
package cn.j.guang.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.dralafen.CacheServers;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.group.GroupTestSupport;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.media.DeviceKeyboard;
import cn.j.guang.ui.activity.SplashActivity;
import cn.j.guang.ui.activity.StartActivity;
import cn.j.guang.ui.activity.mine.setting.NewStateOptionsActivity;
import cn.j.guang.ui.activity.mine.setting.TagOptionsActivity;
import cn.j.guang.ui.view.ad.SplashNativeAdView;
import cn.j.hers.business.ad.model.ads.CPTAd;
import cn.j.hers.business.ad.model.ads.JcnSplashAd;
import cn.j.hers.business.model.user.Account;
import cn.jalrevik.guang.ui.activity.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: privacy dialog, splash, and the main screen with its five tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    /**
     * Runs before every test: clearing the agreement makes StartActivity show its prompt, and
     * splashWithoutStartConfigAsksForTags relies on these tag values alone.
     */
    @Before
    public void firstStart() {
        PrefUtils.putPref("key_agree_privacy_policy", false);
        PrefUtils.put("key_selectUserTags", 1);
        PrefUtils.put("key_tag_set", 0);
    }

    /**
     * getNextStartedActivity removes the intent from the shadow application's queue, so each call
     * returns the next start; it gives null when the queue is empty or the intent names no
     * component.
     */
    private static String next(Activity a) {
        Intent i = shadowOf(a.getApplication()).getNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void agreeGoesToSplashAndIsRemembered() {
        StartActivity a = launch(StartActivity.class, null);
        tap(findByText(top(a), "同意"));
        idle();
        assertEquals(SplashActivity.class.getName(), next(a));
        assertTrue(PrefUtils.getPref("key_agree_privacy_policy", false));

        // A new StartActivity reads the stored agreement: it shows no "不同意" button and goes
        // straight to the splash.
        StartActivity again = launch(StartActivity.class, null);
        assertNull(findByText(top(again), "不同意"));
        assertEquals(SplashActivity.class.getName(), next(again));
    }

    @Test
    public void declineLeaves() {
        // Declining must finish the activity without starting anything.
        StartActivity a = launch(StartActivity.class, null);
        tap(findByText(top(a), "不同意"));
        idle();
        assertTrue(a.isFinishing());
        assertNull(next(a));
    }

    @Test
    public void splashAsksANewUserForTagsOnceStartConfigIsIn() {
        // Agreed beforehand, so StartActivity skips the prompt and goes on to fetch the start
        // config.
        PrefUtils.putPref("key_agree_privacy_policy", true);
        StartActivity start = launch(StartActivity.class, null); // fetches the start config: a new user has picked no tags
        // The flag is written only after the start config answer is handled, hence the poll rather
        // than an immediate check.
        assertTrue(waitFor(() -> PrefUtils.get("key_useUserTagFlag", 0) == 1, 5000));
        assertEquals(1, (int) PrefUtils.get("key_selectUserTags", 0));
        while (next(start) != null) ; // the splash that the start opened
        SplashActivity splash = launch(SplashActivity.class, null);
        // A one-element array lets the lambda keep the class name it saw, since a lambda can only
        // capture effectively final locals.
        String[] to = new String[1];
        assertTrue(waitFor(() -> (to[0] = next(splash)) != null, 5000));
        assertEquals(NewStateOptionsActivity.class.getName(), to[0]);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithoutStartConfigAsksForTags() {
        // No start config is fetched here, so only the @Before values decide, and the splash goes
        // to TagOptionsActivity instead of NewStateOptionsActivity.
        SplashActivity splash = launch(SplashActivity.class, null);
        String[] to = new String[1];
        assertTrue(waitFor(() -> (to[0] = next(splash)) != null, 5000));
        assertEquals(TagOptionsActivity.class.getName(), to[0]);
    }

    @Test
    public void aTappedSplashAdWaitsForTheUserToComeBack() {
        // A controller is used instead of launch so the test can drive pause, stop, restart and
        // resume itself; setup() brings the activity up to resumed and visible.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup();
        SplashActivity splash = c.get();
        SplashNativeAdView ad = splash.findViewById(R.id.splash_ad_view);
        ad.setVisibility(View.VISIBLE); // as the ad controller shows it
        View details = ad.findViewById(R.id.splash_ad_click_btn);
        details.setVisibility(View.VISIBLE); // as an ad of the app's own shows it
        // Waits for a layout pass to give the button a height before tapping it.
        assertTrue(waitFor(() -> details.getHeight() > 0, 1000));
        tap(details); // while the splash is in front: the ad's target opens over it
        // The splash must stay through the tap, the pause and the stop; it may only finish once it
        // is resumed again, which the last two asserts check.
        assertFalse(splash.isFinishing());
        c.pause().stop();
        assertFalse(splash.isFinishing());
        c.restart().resume(); // the user comes back from the ad
        assertTrue(splash.isFinishing());
        assertEquals(TagOptionsActivity.class.getName(), next(splash));
    }

    @Test
    public void aSplashVideoAdLetsGoOfItsPlayerWhenItLeaves() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
        SplashNativeAdView ad = splash.findViewById(R.id.splash_ad_view);
        ad.setVisibility(View.VISIBLE);
        String video = "http://ad.example.com/splash.mp4";
        // Writes 2048 zero bytes at the path CacheServers gives for this URL, so the ad finds the
        // video already cached.
        File cached = CacheServers.get(splash).getCacheFile(video); // as the preloader leaves a whole video
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[2048]);
        // Gson's fromJson accepts the unquoted names and single quotes here because it reads
        // leniently.
        ad.bindAd(new JcnSplashAd(null, new Gson().fromJson("{videoUrl:'" + video + "',showMillis:3000}", CPTAd.class)));
        Player player = ((PlayerView) ad.findViewById(R.id.splash_ad_video_view)).getPlayer();
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        ((ViewGroup) ad.getParent()).removeView(ad);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState()); // released with the view
    }

    @Test
    public void homeFeedShowsServerPostsAndGroupsToJoinAndARowOpensItsPost() throws Exception {
        // The first stream item gives both the text to look for on screen and the schemaUri that
        // tapping its row must open.
        JsonObject first = JsonParser.parseString(GroupTestSupport.api("getStream", 0)).getAsJsonObject()
                .getAsJsonArray("itemList").get(0).getAsJsonObject();
        String newest = first.get("content").getAsString(); // other tests post too
        PrefUtils.put("flag_interest_change", true); // as picked tags leave it: the header asks the server for its hot items (a group with no post yet)
        MainActivity main = launch(MainActivity.class, null);
        // The searched text is the assert message, so a failure shows what was missing.
        assertTrue(newest, waitFor(() -> texts(main.getWindow().getDecorView()).contains(newest), 5000));
        List<String> t = texts(main.getWindow().getDecorView());
        assertTrue(t.toString(), t.contains("首页") && t.contains("我的"));
        assertTrue(t.toString(), waitFor(() -> texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("悄悄话", "更多热门")), 5000));
        TextView group = main.findViewById(R.id.recommend_group_name); // the groups to join head the page
        // Captured before the tap so the wait below can tell when the shown group changes.
        String shown = group.getText().toString();
        tap(findByText(main.getWindow().getDecorView(), "换一换"));
        assertTrue(shown, waitFor(() -> !shown.contentEquals(group.getText()), 5000)); // the next ones
        tap(findByText(main.getWindow().getDecorView(), newest));
        // The row's tap must start an intent whose data is the item's schemaUri.
        assertEquals(first.get("schemaUri").getAsString(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    @Config(shadows = DeviceKeyboard.class) // the reply box's bar comes up with the keyboard
    public void eachTabShowsItsFirstContent() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        // shows[0] is never read: the loop starts at tab 1 because tab 0, the home tab, is already
        // on screen after launch.
        String[] shows = {"汤底很香，推荐牛肉面", "每天的穿搭灵感", "仙侠造型", "回复", "帖子 0"}; // groups, cos themes, messages, my menu
        for (int i = 1; i < shows.length; i++) {
            tap(tabs.getChildTabViewAt(i));
            String want = shows[i];
            assertTrue(want, waitFor(() -> texts(main.getWindow().getDecorView()).contains(want), 5000));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a user signs in later than the logged-out tab's lists are reset (MsgReplyFragment.resetState, 200 ms on)
        GroupTestSupport.signIn(101, "小雨"); // a reply waits for her in the messages
        PrefUtils.put("my_has_bind_mobile", true);
        // The time suffix makes the reply unique, so the wait below finds this reply and not one
        // left by another run or test.
        String reply = "好看" + System.nanoTime() % 100000;
        // Sent as user 102, not the signed-in user; the text is URL-encoded because it goes in the
        // query string.
        GroupTestSupport.api("topicReply?groupId=1&parentId=0&rootId=" + GroupTestSupport.FIRST_POST + "&content=" + URLEncoder.encode(reply, "UTF-8"), 102);
        InputMethodManager keyboard = main.getSystemService(InputMethodManager.class);
        shadowOf(keyboard).setSoftInputVisibilityHandler(shown -> main.getWindow().getDecorView().requestLayout()); // as it rises or goes, the screen lays out anew
        View screen = main.getWindow().getDecorView();
        try {
            tap(tabs.getChildTabViewAt(3)); // the messages again: the tab comes back whole, with its strip and its reply box's bar
            assertTrue(waitFor(() -> texts(screen).contains("系统消息"), 5000));
            assertTrue(waitFor(() -> texts(screen).contains(reply), 5000));
            View row = findByText(screen, reply);
            while (row.findViewById(R.id.msg_reply_item_btn_reply) == null) row = (View) row.getParent();
            tap(row.findViewById(R.id.msg_reply_item_btn_reply));
            // Raises the keyboard for the reply box by hand; the visibility handler set above then
            // requests a layout.
            keyboard.showSoftInput(main.findViewById(R.id.msg_reply_et_input), 0);
            assertTrue(waitFor(() -> main.findViewById(R.id.keyboed_emoji).isShown(), 5000));
            View sys = findByText(screen, "系统消息");
            // Tapping the system messages entry must leave it selected.
            tap(sys);
            assertTrue(sys.isSelected());
        } finally {
            // Logging out in finally keeps the signed-in account from carrying into later tests,
            // even when an assert fails.
            Account.logout();
        }
    }
}
