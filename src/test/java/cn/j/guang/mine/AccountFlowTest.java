/*
 * Runs account journeys end to end through the app's real screens against the local test server of
 * AppTestBase: register, password login, logout, nickname change, follow, block and system-message
 * replies. register and login fill fields by view id and tap the screens' buttons. Network answers
 * arrive asynchronously, so each check polls UserSession, the latest toast, the screen's texts or
 * isFinishing through waitFor. The signed-in account persists between tests, so logOut runs after
 * each test and register logs out before it starts. Some steps call the server directly through
 * PhoneTest.api to set or read state that would otherwise take extra screens.
 */
package cn.j.guang.mine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.ModifyNickActivity;
import cn.j.guang.ui.activity.mine.MyFollowingActivity;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.BlackUserActivity;
import cn.j.guang.ui.activity.mine.setting.MyRegisterActivity;
import cn.j.guang.ui.activity.mine.setting.MySettingActivity;
import cn.talrolor.hers.business.login.UserSession;
import cn.j.guang.ui.activity.msg.MsgSysDetialActivity;
import cn.j.hers.business.model.message.SnsMsgListSysEntity;
import cn.j.hers.business.model.message.SnsMsgSysEntity;
import cn.j.hers.business.network.HttpClient;
import cn.jalrevik.guang.ui.activity.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs run through their screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest extends AppTestBase {

    /**
     * JUnit runs an After method even when the test fails, so a failed test can't leave a
     * signed-in account for the next one.
     */
    @org.junit.After
    public void logOut() { // the stored account outlives the test
        cn.j.hers.business.model.user.Account.logout();
    }

    /**
     * Sets the EditText's text directly, which reaches its text watchers as typing would, without
     * a keyboard.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String register(String pwd) {
        // nanoTime modulo 10^8 leaves at most eight digits after "u". For example, 12345678901234
        // % 100000000 = 78901234, giving "u78901234". Reruns against the same server thus get
        // fresh names.
        String name = "u" + System.nanoTime() % 100000000;
        cn.j.hers.business.model.user.Account.logout(); // the app keeps an account past a test (AccountDao): none is signed in here
        // the app's start fetches its config (and with it the session id) before any screen
        cn.jalrevik.guang.service.RedDotManager.fetchStartConfig(RuntimeEnvironment.getApplication(), null);
        // fetchStartConfig stores the session id under "Member-jcnuserid" asynchronously, so the
        // test polls for up to 5000 ms until it is non-empty before it opens the register screen.
        assertTrue(waitFor(() -> !cn.j.guang.library.util.PrefUtils.getString("Member-jcnuserid", "").isEmpty(), 5000));
        MyRegisterActivity a = launch(MyRegisterActivity.class, null);
        type(a, R.id.edt_my_login_username, name);
        type(a, R.id.edt_my_login_pwd, pwd);
        type(a, R.id.edt_my_login_pwd2, pwd);
        tap(a.findViewById(R.id.btn_my_login_register));
        // Registration counts as done only when UserSession reports a login. The returned name
        // lets later steps log in to the same account.
        assertTrue(waitFor(UserSession::isLoggedIn, 5000));
        return name;
    }

    /**
     * login returns right after the tap without waiting. Callers poll the screen's isFinishing for
     * a success or the latest toast for a refusal.
     */
    static MyLoginActivity login(String name, String pwd) {
        MyLoginActivity l = launch(MyLoginActivity.class, null);
        tap(l.findViewById(R.id.other_btn));
        tap(l.findViewById(R.id.cb_agree_privacy));
        type(l, R.id.edt_my_login_username, name);
        type(l, R.id.edt_my_login_pwd, pwd);
        tap(l.findViewById(R.id.btn_my_login_login));
        return l;
    }

    @Test
    public void registeredAccountLogsInAndAWrongPasswordIsRefused() {
        String name = register("pw1234");
        // The id is kept so the later good login can be shown to land on this same account, not a
        // new one.
        String id = UserSession.getUserId();
        cn.j.hers.business.model.user.Account.logout();
        assertFalse(UserSession.isLoggedIn());

        MyLoginActivity bad = login(name, "nope99");
        // The wrong password is refused with the toast "账号或密码错误", and the login screen stays open.
        assertTrue(waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(bad.isFinishing());

        MyLoginActivity ok = login(name, "pw1234");
        assertTrue(waitFor(ok::isFinishing, 5000));
        assertEquals(id, UserSession.getUserId());
    }

    @Test
    public void logoutFromSettingsClearsTheSession() {
        // "xiaoyu" with "123456" is an account the test server already holds, named "小雨".
        assertTrue(waitFor(login("xiaoyu", "123456")::isFinishing, 5000));
        assertEquals("小雨", UserSession.getName());
        MySettingActivity s = launch(MySettingActivity.class, null);
        tap(s.findViewById(R.id.btn_profile_loginout));
        // Logout completes asynchronously, so the session state is polled rather than read once.
        assertTrue(waitFor(() -> !UserSession.isLoggedIn(), 5000));
    }

    @Test
    public void changedNicknameFromSettingsHoldsOnTheNextLoginAndShowsOnTheMyTab() throws Exception {
        String name = register("pw1234");
        // The nick is "米娅" plus the name's last four characters; for example, "u78901234" gives
        // "米娅1234", so each run sets a different nickname.
        String nick = "米娅" + name.substring(name.length() - 4);
        // The first nickname is the second one prefixed with "米", so the final check can only pass
        // if the later change was stored. The query value is URL-encoded as UTF-8.
        PhoneTest.api("accountFullInfo?nickName=" + java.net.URLEncoder.encode("米" + nick, java.nio.charset.StandardCharsets.UTF_8)); // the first one, as the profile step sets it
        cn.j.hers.business.model.user.Account.logout();
        assertTrue(waitFor(login(name, "pw1234")::isFinishing, 5000)); // by password: settings' account page offers the change
        MySettingActivity account = launch(MySettingActivity.class, new Intent().putExtra("show_type", 2));
        tap(findByText(account.getWindow().getDecorView(), "修改昵称"));
        Intent[] toNick = new Intent[1];
        // A lambda can capture only effectively final locals, so the started intent goes into a
        // one-slot array. getNextStartedActivity pops the intent, and the array keeps it for the
        // following lines.
        assertTrue(waitFor(() -> (toNick[0] = shadowOf(account).getNextStartedActivity()) != null, 5000)); // once the server tells the changes left
        // The screen passes the server's count of nickname changes left, 3 here; after one change
        // the server reports lastCount 2.
        assertEquals(3, toNick[0].getIntExtra("exi_mod_nick_count", 0));
        ModifyNickActivity m = launch(ModifyNickActivity.class, toNick[0]);
        type(m, R.id.nick_et, nick);
        tap(m.findViewById(R.id.common_title_right_layout_text));
        // Saving opens an AlertDialog. Tapping its negative button goes ahead with the change, as
        // the finished screen and the server's count then show.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(waitFor(m::isFinishing, 5000));
        assertTrue(PhoneTest.api("checkModifyNickName").contains("\"lastCount\":2"));

        cn.j.hers.business.model.user.Account.logout();
        assertTrue(waitFor(login(name, "pw1234")::isFinishing, 5000));
        // The check runs after a fresh login, so the name comes from the server, not from the
        // editing screen's state.
        assertEquals(nick, UserSession.getName());
        MainActivity main = launch(MainActivity.class, null);
        // The My tab is child 4 of the TabWidget; the nick must then appear among the main
        // screen's texts.
        tap(((android.widget.TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4)); // the My tab
        assertTrue(waitFor(() -> texts(main.getWindow().getDecorView()).contains(nick), 5000));
    }

    /** The extras that the app's user screens read (MineNavigator, ActivityUtils.startActivityWithBundle). */
    static Intent tb(String userId) {
        android.os.Bundle b = new android.os.Bundle();
        b.putString("userId", userId);
        b.putString("rsfrom", "test");
        return new Intent().putExtra("tb", b);
    }

    /**
     * Waits until the nick is on screen, so callers tap a profile that has loaded.
     */
    static MyInfoCenterActivity userPage(String userId, String nick) {
        MyInfoCenterActivity p = launch(MyInfoCenterActivity.class, tb(userId));
        assertTrue(waitFor(() -> texts(p.getWindow().getDecorView()).contains(nick), 5000));
        return p;
    }

    @Test
    public void aFollowedUserAppearsInTheFollowingList() {
        register("pw1234");
        MyInfoCenterActivity page = userPage("103", "林林");
        tap(page.findViewById(R.id.my_infocenter_layout_follow));
        assertTrue(waitFor(() -> texts(top(page)).contains(page.getString(R.string.myinfocenter_funcbar_follow_cancel)), 5000)); // the server's answer
        // Her following list is opened for the new user's own id, read from UserSession.
        MyFollowingActivity f = launch(MyFollowingActivity.class, tb(UserSession.getUserId()));
        assertTrue(waitFor(() -> texts(f.getWindow().getDecorView()).contains("林林"), 5000));
    }

    @Test
    public void aUserWhoClosedHerFollowListsShowsWhyToOthers() throws Exception {
        register("pw1234");
        String id = UserSession.getUserId();
        PhoneTest.api("changeUserConfig?configName=p_attention_status&configValue=0"); // she closes her follow lists
        // Overwriting the stored session id makes the app's next requests come as user 102, so the
        // list's viewer differs from its owner.
        cn.j.guang.library.util.PrefUtils.put("Member-jcnuserid", "102"); // 阿萌 opens them
        MyFollowingActivity f = launch(MyFollowingActivity.class, tb(id));
        // Only the activity's first fragment, her groups tab, is searched for the privacy text.
        androidx.fragment.app.Fragment groups = f.getSupportFragmentManager().getFragments().get(0); // the first tab: her groups
        assertTrue(waitFor(() -> texts(groups.getView()).contains("TA设置了隐私，不能查看"), 5000));
    }

    @Test
    public void aBlockedUserAppearsInTheBlackListAndUnblockingRemovesHer() {
        register("pw1234");
        MyInfoCenterActivity p = userPage("103", "林林");
        tap(p.findViewById(R.id.news_appbar_more_imgbtn));
        idle();
        // The More button opens a popup window. Robolectric's latest popup gives its content view,
        // in which the block row is tapped.
        tap(org.robolectric.Shadows.shadowOf(p.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.myinfocenter_pop_bttom_layout));
        // The condition is never true, so waitFor waits the full 1000 ms and lets the block
        // request finish, since nothing on screen signals it.
        waitFor(() -> false, 1000);
        BlackUserActivity b = launch(BlackUserActivity.class, null);
        assertTrue(waitFor(() -> texts(b.getWindow().getDecorView()).contains("林林"), 5000));
        tap(findByText(b.getWindow().getDecorView(), "移出"));
        assertTrue(waitFor(() -> !texts(b.getWindow().getDecorView()).contains("林林"), 5000));
        // A second screen loads the list from the server again, so its empty text shows the
        // removal was stored.
        BlackUserActivity again = launch(BlackUserActivity.class, null);
        assertTrue(waitFor(() -> texts(again.getWindow().getDecorView()).contains("暂无拉黑的用户"), 5000)); // loaded, and empty
    }

    @Test
    public void aFollowNoticeShowsAndALetterSentAppearsOnTheNextLoad() throws Exception {
        register("pw1234");
        // The fan's id picks her follow notice out of the followed user's messages.
        String fan = UserSession.getUserId();
        MyInfoCenterActivity page = userPage("102", "阿萌");
        tap(page.findViewById(R.id.my_infocenter_layout_follow));
        assertTrue(waitFor(() -> texts(top(page)).contains(page.getString(R.string.myinfocenter_funcbar_follow_cancel)), 5000)); // followed
        cn.j.hers.business.model.user.Account.logout();
        assertTrue(waitFor(login("ameng", "123456")::isFinishing, 5000));
        // the followed user's system messages, as the app's model reads them
        SnsMsgListSysEntity[] list = new SnsMsgListSysEntity[1];
        // Loads page 1 of the system messages with the app's own request and entity. The callback
        // stores the result in a one-slot array for polling.
        HttpClient.getObject(SnsMsgListSysEntity.buildRequestUrl(1, ""), SnsMsgListSysEntity.class,
                r -> list[0] = (SnsMsgListSysEntity) r, null, RuntimeEnvironment.getApplication());
        assertTrue(waitFor(() -> list[0] != null, 5000));
        SnsMsgSysEntity notice = null;
        // The loop keeps the last row whose user_id is the fan's. With no match, notice stays null
        // and the screen gets a null bean.
        for (SnsMsgSysEntity m : list[0].rows) if (fan.equals(m.user_id)) notice = m;
        MsgSysDetialActivity d = launch(MsgSysDetialActivity.class, new Intent().putExtra("bean", notice));
        assertTrue(waitFor(() -> texts(d.getWindow().getDecorView()).contains(" 关注了你"), 5000));

        type(d, R.id.post_detail_reply_et, "谢谢关注");
        tap(d.findViewById(R.id.send_button_activity_group_detail));
        waitFor(() -> false, 1000);
        // getShownDialogs lists each dialog shown so far, so every one of them must have been
        // dismissed.
        for (android.app.Dialog p : ShadowDialog.getShownDialogs()) assertFalse(p.isShowing()); // the send's progress is closed
        MsgSysDetialActivity again = launch(MsgSysDetialActivity.class, new Intent().putExtra("bean", notice));
        assertTrue(waitFor(() -> texts(again.getWindow().getDecorView()).contains("谢谢关注"), 5000));

        SnsMsgSysEntity lost = new SnsMsgSysEntity("", "私信", "", "", "", 11); // a thread that doesn't load: nothing to answer yet
        MsgSysDetialActivity none = launch(MsgSysDetialActivity.class, new Intent().putExtra("bean", lost));
        type(none, R.id.post_detail_reply_et, "在吗");
        tap(none.findViewById(R.id.send_button_activity_group_detail));
        // The send did nothing, so the typed text is still in the box.
        assertEquals("在吗", ((EditText) none.findViewById(R.id.post_detail_reply_et)).getText().toString());

        // Changing forumUrl affects only requests made after it; again has already loaded its
        // thread.
        cn.talrolor.hers.business.AppConfig.forumUrl = "http://127.0.0.1:9"; // no server answers: the send fails
        type(again, R.id.post_detail_reply_et, "再次感谢");
        tap(again.findViewById(R.id.send_button_activity_group_detail));
        waitFor(() -> false, 1000);
        for (android.app.Dialog p : ShadowDialog.getShownDialogs()) assertFalse(p.isShowing()); // the failed send's progress is closed

        // The loop has two rounds. The first sends to an unreachable host and must close its
        // progress; the second sends the same kind of reply to the test server.
        for (String host : new String[] {"http://127.0.0.1:9", server.baseUrl()}) { // a reply with a picture fails, then is sent again
            // The permission is granted before the add-picture tap, which must start a picker
            // activity for a result that the lines below answer.
            shadowOf(again.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            tap(again.findViewById(R.id.add_picture_button_activity_group_detail));
            String pic = cn.j.guang.media.ImageEditTest.picture("thanks.jpg", 64, 64);
            java.util.ArrayList<String> paths = new java.util.ArrayList<>(java.util.Arrays.asList(pic));
            java.util.ArrayList<cn.j.hers.business.model.post.LvjingImageEntity> picked = new java.util.ArrayList<>(java.util.Arrays.asList(new cn.j.hers.business.model.post.LvjingImageEntity(pic, pic)));
            // Replays the picker's answer for the intent it was started with: result code 200, the
            // path lists, and the filter entity list.
            shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, 200, new Intent().putStringArrayListExtra("loadimagepath", paths)
                    .putStringArrayListExtra("selectItemsPreview", paths).putExtra("lvjingimgentitylist", picked)); // as the photo picker answers
            type(again, R.id.post_detail_reply_et, "附上照片");
            cn.talrolor.hers.business.AppConfig.forumUrl = host;
            tap(again.findViewById(R.id.send_button_activity_group_detail)); // the reply goes where the tap sends it...
            cn.talrolor.hers.business.AppConfig.forumUrl = server.baseUrl(); // ...the picture's upload, which starts after, reaches the server
            waitFor(() -> false, 3000);
            for (android.app.Dialog p : ShadowDialog.getShownDialogs()) assertFalse(p.isShowing());
        }
        // matches() covers a whole text. One text must begin with "附上照片" and end at "[/img]" with
        // no "[" between.
        assertTrue(waitFor(() -> texts(again.getWindow().getDecorView()).stream().anyMatch(t -> t.matches("附上照片[^\\[]*\\[/img\\]")), 5000)); // with its one picture
    }
}
