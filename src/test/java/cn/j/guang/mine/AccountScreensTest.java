package cn.j.guang.mine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.MyFeedbackActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.ClearAccountActivity;
import cn.j.guang.ui.activity.mine.setting.MyChangePWDActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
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

    private static boolean toast(String text) {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private static MyChangePWDActivity changePwd(String old, String pwd) {
        MyChangePWDActivity c = launch(MyChangePWDActivity.class, null);
        AccountFlowTest.type(c, R.id.edt_my_profile_pwdold, old);
        AccountFlowTest.type(c, R.id.edt_my_profile_pwdnew, pwd);
        AccountFlowTest.type(c, R.id.edt_my_profile_pwdnew2, pwd);
        tap(c.findViewById(R.id.btn_profile_pwd_conform));
        return c;
    }

    @Test
    public void changedPasswordHoldsOnTheNextLoginAndAWrongOldOneIsRefused() {
        String name = AccountFlowTest.register("pw1234");
        MyChangePWDActivity bad = changePwd("nope99", "pw5678");
        assertTrue(toast("原密码错误"));
        assertFalse(bad.isFinishing());

        MyChangePWDActivity c = changePwd("pw1234", "pw5678");
        assertTrue(waitFor(c::isFinishing, 5000));
        Account.logout();
        MyLoginActivity old = AccountFlowTest.login(name, "pw1234");
        assertTrue(toast("账号或密码错误"));
        assertFalse(old.isFinishing());
        assertTrue(waitFor(AccountFlowTest.login(name, "pw5678")::isFinishing, 5000));
    }

    @Test
    public void feedbackReachesTheServerAndEmptyIsRefused() {
        MyFeedbackActivity f = launch(MyFeedbackActivity.class, null);
        tap(f.findViewById(R.id.btn_my_feedback_commit));
        assertTrue(toast("内容不能为空"));
        AccountFlowTest.type(f, R.id.edt_my_feedback_content, "图片加载太慢");
        tap(f.findViewById(R.id.btn_my_feedback_commit));
        assertTrue(toast("您的意见已提交，我们会尽快处理"));
        assertTrue(f.isFinishing());
    }

    @Test
    public void aClearedAccountNoLongerLogsIn() {
        String name = AccountFlowTest.register("pw1234");
        ClearAccountActivity c = launch(ClearAccountActivity.class, null);
        waitFor(() -> false, 16000); // the apply button waits out its countdown
        tap(c.findViewById(R.id.apply_clear_btn));
        assertTrue(c.findViewById(R.id.second_page_rl).isShown());
        AccountFlowTest.type(c, R.id.code_et, "1234");
        tap(c.findViewById(R.id.sure_btn));
        assertTrue(waitFor(c::isFinishing, 5000));
        Account.logout();
        MyLoginActivity l = AccountFlowTest.login(name, "pw1234");
        assertTrue(toast("账号或密码错误"));
        assertFalse(l.isFinishing());
    }

    @Test
    public void anEditedProfileNicknameHoldsOnTheNextLogin() {
        String name = AccountFlowTest.register("pw1234");
        MyProfileEditActivity p = launch(MyProfileEditActivity.class,
                new android.content.Intent().putExtra("currentTimeAsId", 1L));
        tap(p.findViewById(R.id.my_profile_btn_done));
        assertTrue(toast(p.getString(R.string.profile_nickname_empty)));
        String nick = "晴" + name.substring(name.length() - 4);
        AccountFlowTest.type(p, R.id.edt_my_profileedit_nickname, nick);
        tap(p.findViewById(R.id.my_profile_btn_done));
        assertTrue(waitFor(p::isFinishing, 5000));
        Account.logout();
        assertTrue(waitFor(AccountFlowTest.login(name, "pw1234")::isFinishing, 5000));
        assertEquals(nick, UserSession.getName());
    }
}
