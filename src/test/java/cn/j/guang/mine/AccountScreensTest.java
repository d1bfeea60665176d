package cn.j.guang.mine;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.MyFeedbackActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.ClearAccountActivity;
import cn.j.guang.ui.activity.mine.setting.MyChangePWDActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.activity.mine.setting.MyRegisterActivity;
import cn.j.hers.business.model.user.Account;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The remaining account screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppTestBase {

    @After
    public void logOut() {
        Account.logout();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static boolean toast(String text) {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private static String register(String pwd) {
        String name = "u" + System.nanoTime() % 100000000;
        cn.jalrevik.guang.service.RedDotManager.fetchStartConfig(RuntimeEnvironment.getApplication(), null);
        assertTrue(waitFor(() -> !cn.j.guang.library.util.PrefUtils.getString("Member-jcnuserid", "").isEmpty(), 5000));
        MyRegisterActivity a = launch(MyRegisterActivity.class, null);
        type(a, R.id.edt_my_login_username, name);
        type(a, R.id.edt_my_login_pwd, pwd);
        type(a, R.id.edt_my_login_pwd2, pwd);
        a.findViewById(R.id.btn_my_login_register).performClick();
        assertTrue(waitFor(UserSession::isLoggedIn, 5000));
        return name;
    }

    private static MyLoginActivity login(String name, String pwd) {
        MyLoginActivity l = launch(MyLoginActivity.class, null);
        l.findViewById(R.id.other_btn).performClick();
        ((android.widget.CheckBox) l.findViewById(R.id.cb_agree_privacy)).setChecked(true);
        type(l, R.id.edt_my_login_username, name);
        type(l, R.id.edt_my_login_pwd, pwd);
        l.findViewById(R.id.btn_my_login_login).performClick();
        return l;
    }

    private static MyChangePWDActivity changePwd(String old, String pwd) {
        MyChangePWDActivity c = launch(MyChangePWDActivity.class, null);
        type(c, R.id.edt_my_profile_pwdold, old);
        type(c, R.id.edt_my_profile_pwdnew, pwd);
        type(c, R.id.edt_my_profile_pwdnew2, pwd);
        c.findViewById(R.id.btn_profile_pwd_conform).performClick();
        return c;
    }

    @Test
    public void changedPasswordHoldsOnTheNextLoginAndAWrongOldOneIsRefused() {
        String name = register("pw1234");
        MyChangePWDActivity bad = changePwd("nope99", "pw5678");
        assertTrue(toast("原密码错误"));
        assertFalse(bad.isFinishing());

        MyChangePWDActivity c = changePwd("pw1234", "pw5678");
        assertTrue(waitFor(c::isFinishing, 5000));
        Account.logout();
        MyLoginActivity old = login(name, "pw1234");
        assertTrue(toast("账号或密码错误"));
        assertFalse(old.isFinishing());
        assertTrue(waitFor(login(name, "pw5678")::isFinishing, 5000));
    }

    @Test
    public void feedbackReachesTheServerAndEmptyIsRefused() {
        MyFeedbackActivity f = launch(MyFeedbackActivity.class, null);
        f.findViewById(R.id.btn_my_feedback_commit).performClick();
        assertTrue(toast("内容不能为空"));
        type(f, R.id.edt_my_feedback_content, "图片加载太慢");
        f.findViewById(R.id.btn_my_feedback_commit).performClick();
        assertTrue(toast("您的意见已提交，我们会尽快处理"));
        assertTrue(f.isFinishing());
    }

    @Test
    public void aClearedAccountNoLongerLogsIn() {
        String name = register("pw1234");
        ClearAccountActivity c = launch(ClearAccountActivity.class, null);
        waitFor(() -> false, 16000); // the apply button waits out its countdown
        c.findViewById(R.id.apply_clear_btn).performClick();
        assertTrue(c.findViewById(R.id.second_page_rl).isShown());
        type(c, R.id.code_et, "1234");
        c.findViewById(R.id.sure_btn).performClick();
        assertTrue(waitFor(c::isFinishing, 5000));
        Account.logout();
        MyLoginActivity l = login(name, "pw1234");
        assertTrue(toast("账号或密码错误"));
        assertFalse(l.isFinishing());
    }

    @Test
    public void anEditedProfileNicknameHoldsOnTheNextLogin() {
        String name = register("pw1234");
        MyProfileEditActivity p = launch(MyProfileEditActivity.class,
                new android.content.Intent().putExtra("currentTimeAsId", 1L));
        p.findViewById(R.id.my_profile_btn_done).performClick();
        assertTrue(toast(p.getString(R.string.profile_nickname_empty)));
        String nick = "晴" + name.substring(name.length() - 4);
        type(p, R.id.edt_my_profileedit_nickname, nick);
        p.findViewById(R.id.my_profile_btn_done).performClick();
        assertTrue(waitFor(p::isFinishing, 5000));
        Account.logout();
        assertTrue(waitFor(login(name, "pw1234")::isFinishing, 5000));
        assertEquals(nick, UserSession.getName());
    }
}
