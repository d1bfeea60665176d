/*
 * Covers the remaining account screens against the test server: password change, feedback, profile
 * edit and account clearing. They use the register, login and type helpers of AccountFlowTest.
 * Outcomes are judged by the latest toast text, by whether a screen finishes, and by what a later
 * login accepts. Each test ends with a logout.
 */
package cn.j.guang.mine;

import android.content.Intent;
import android.widget.TabWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.mine.MyFeedbackActivity;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.ClearAccountActivity;
import cn.j.guang.ui.activity.mine.setting.MyChangePWDActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.activity.mine.setting.MySettingActivity;
import cn.j.hers.business.model.user.Account;
import cn.jalrevik.guang.ui.activity.main.MainActivity;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remaining account screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppTestBase {

    @After
    public void logOut() {
        Account.logout();
    }

    /**
     * Waits up to five seconds for the latest toast to read exactly text. An earlier toast with
     * the same text would also pass.
     */
    private static boolean toast(String text) {
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /**
     * Fills in the old password and the new one twice, then submits, leaving the outcome for the
     * caller to judge.
     */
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
        // Only the new password still logs in, which shows the change reached the server.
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
    public void aClearedAccountNeedsTheSentCodeEndsSignedOutAndNoLongerLogsIn() throws Exception {
        String name = AccountFlowTest.register("pw1234");
        // 10000000 plus a remainder below 90000000 always has 8 digits, so the number has 11. For
        // example, a remainder of 5 gives 13710000005.
        String phone = "137" + (10000000 + System.nanoTime() % 90000000);
        PhoneTest.api("sendIdentifyCode?mobile=" + phone);
        // The code is read back from the server's record of what it sent, so binding needs no real
        // message.
        PhoneTest.api("bindMobile?mobile=" + phone + "&code=" + PhoneTest.sentCode(phone));
        Account.logout(); // signed in again by password: settings shows the account's rows
        assertTrue(waitFor(AccountFlowTest.login(name, "pw1234")::isFinishing, 5000));
        MainActivity main = launch(MainActivity.class, null); // the user's page fetches the bound number
        tap(((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(4));
        // The bound number lands under my_bind_mobile_real only after the My tab's fetch, which is
        // why the test opens that tab first.
        assertTrue(waitFor(() -> phone.equals(PrefUtils.getString("my_bind_mobile_real", "")), 5000));

        // settings, its account page, and the clearing, each opened for its result
        MySettingActivity settings = launch(MySettingActivity.class, null);
        tap(findByText(settings.getWindow().getDecorView(), "账号与安全"));
        // Each tap only records the intent it would start. The test launches the next screen with
        // that intent and keeps it to pass results back later.
        Intent toAccount = shadowOf(settings).getNextStartedActivity();
        MySettingActivity account = launch(MySettingActivity.class, toAccount);
        tap(findByText(account.getWindow().getDecorView(), "注销账号"));
        Intent toClear = shadowOf(account).getNextStartedActivity();
        ClearAccountActivity c = launch(ClearAccountActivity.class, toClear);
        // The condition never holds, so this waits the full 16 seconds before the apply button is
        // pressed.
        waitFor(() -> false, 16000); // the apply button waits out its countdown
        tap(c.findViewById(R.id.apply_clear_btn));
        assertTrue(c.findViewById(R.id.second_page_rl).isShown());
        tap(c.findViewById(R.id.get_code_tv));
        assertTrue(waitFor(() -> PhoneTest.sentCode(phone) != null, 5000));
        String code = PhoneTest.sentCode(phone);
        // Picks whichever of 1234 and 4321 differs from the sent code, so this entry is always
        // wrong.
        AccountFlowTest.type(c, R.id.code_et, code.equals("1234") ? "4321" : "1234"); // a code that was not sent
        tap(c.findViewById(R.id.sure_btn));
        assertTrue(toast("验证码错误"));
        assertFalse(c.isFinishing());
        AccountFlowTest.type(c, R.id.code_et, code);
        tap(c.findViewById(R.id.sure_btn));
        assertTrue(waitFor(c::isFinishing, 5000));
        // Results are passed back by hand because each screen was launched separately. The
        // clearing screen's result makes the account page finish, and the account page's result
        // reaches settings.
        shadowOf(account).receiveResult(toClear, shadowOf(c).getResultCode(), null);
        assertTrue(account.isFinishing());
        shadowOf(settings).receiveResult(toAccount, shadowOf(account).getResultCode(), null);
        assertTrue(waitFor(() -> !UserSession.isLoggedIn(), 5000)); // settings signs the cleared account out
        // The cleared account's old password is refused just like an unknown one.
        MyLoginActivity l = AccountFlowTest.login(name, "pw1234");
        assertTrue(toast("账号或密码错误"));
        assertFalse(l.isFinishing());
    }

    @Test
    public void anEditedProfileNicknameHoldsOnTheNextLogin() {
        String name = AccountFlowTest.register("pw1234");
        // currentTimeAsId is set to 1. Tapping done with the nickname left empty must raise the
        // empty-nickname toast.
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
        // The session name after a fresh login comes from the server, so the edit was stored
        // there.
        assertEquals(nick, UserSession.getName());
    }
}
