/*
 * Checks what the account screens refuse or hide without relying on a server answer. It covers a
 * register form with unequal passwords and a login with no password. It also checks that settings
 * hide the logout button when no one is signed in. Every test starts as a guest because of the
 * logout run before each one.
 */
package cn.j.guang.mine;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.j.guang.ui.activity.mine.setting.MyRegisterActivity;
import cn.j.guang.ui.activity.mine.setting.MySettingActivity;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Runs before each test so that a session stored by an earlier test cannot sign this one in.
     */
    @org.junit.Before
    public void asGuest() {
        cn.j.hers.business.model.user.Account.logout();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registerRefusesUnequalPasswordsAndLoginRefusesEmptyField() {
        MyRegisterActivity a = launch(MyRegisterActivity.class, null);
        type(a, R.id.edt_my_login_username, "anna2024");
        type(a, R.id.edt_my_login_pwd, "secret1");
        type(a, R.id.edt_my_login_pwd2, "secret2");
        tap(a.findViewById(R.id.btn_my_login_register));
        // Idling the main looper before reading the toast gives the screen's checks time to show
        // it.
        idle();
        assertEquals("两次输入的密码不一致，请重试", ShadowToast.getTextOfLatestToast());

        MyLoginActivity l = launch(MyLoginActivity.class, null);
        tap(l.findViewById(R.id.other_btn));
        tap(l.findViewById(R.id.cb_agree_privacy));
        type(l, R.id.edt_my_login_username, "anna2024");
        // Only the user name is filled in, so the login must fail on the empty password field.
        tap(l.findViewById(R.id.btn_my_login_login));
        idle();
        assertEquals("您的输入有误，请检查后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void settingsShowNoLogoutToAGuest() {
        MySettingActivity s = launch(MySettingActivity.class, null);
        assertEquals(android.view.View.GONE, s.findViewById(R.id.btn_profile_loginout).getVisibility());
        assertTrue(texts(s.getWindow().getDecorView()).contains("设置"));
    }
}
