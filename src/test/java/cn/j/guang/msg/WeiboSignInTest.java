/*
 * Checks a failed Weibo sign-in: after ticking consent, the Weibo button's error comes back as a
 * toast ending "Code:3 PCode:-1", no session is created, and the login screen stays open for
 * another try.
 */
package cn.j.guang.msg;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.mine.MyLoginActivity;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Weibo sign-in entry: the Weibo stand-in answers "not signed in", and the login screen says so. */
@RunWith(RobolectricTestRunner.class)
public class WeiboSignInTest extends AppTestBase {

    @Test
    public void weiboSignInFailsAndLeavesTheUserSignedOut() {
        MyLoginActivity l = launch(MyLoginActivity.class, null);
        // Consent is ticked first, as the login screen asks for it before any sign-in.
        tap(l.findViewById(R.id.cb_agree_privacy));
        tap(l.findViewById(R.id.btn_my_login_loginfromsina));
        idle();
        // The toast text is also the assertion message, so a failure shows what the screen said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("Code:3 PCode:-1"));
        assertFalse(UserSession.isLoggedIn());
        assertFalse(l.isFinishing());
    }
}
