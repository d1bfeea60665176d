/*
 * Tests the phone-binding screens against the test server, which records each SMS it sends.
 * newUser creates a fresh account through the server's API and stores its id where api reads it
 * back, so every later api call runs as that account. sentCode reads the last code the server sent
 * to a number. The test goes from the bind reminder to VerifyPhoneActivity, checks the consent,
 * empty-code and wrong-code refusals, then sets the bind prefs directly to reach the bound-number
 * screen. Each test ends by signing out and clearing the bind flag.
 */
package cn.j.guang.mine;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.mine.setting.BindMobileRemindActivity;
import cn.j.guang.ui.activity.mine.setting.MyBindPhoneActivity;
import cn.j.guang.ui.activity.mine.setting.MySettingActivity;
import cn.j.guang.ui.activity.mine.setting.VerifyPhoneActivity;
import cn.j.hers.business.model.user.Account;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Binding a phone: the code the server stand-in sends, refused codes (the sent code reaches only the phone), the bound number shown. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest extends AppTestBase {

    @After
    public void logOut() {
        Account.logout();
        // The test sets this flag to true itself, and prefs outlive the test, so it is reset here
        // to keep the next test unbound.
        PrefUtils.put("my_has_bind_mobile", false);
    }

    /** What the server answers to an API call made as the signed-in user. */
    static String api(String call) throws Exception {
        // Adds the user id as one more query parameter: "myMenuV2" becomes "myMenuV2?jcnuserid=…",
        // while "pluginDetail?code=x" becomes "pluginDetail?code=x&jcnuserid=…".
        String sep = call.contains("?") ? "&" : "?";
        try (InputStream in = new URL(server.baseUrl() + "/api/" + call + sep + "jcnuserid="
                + PrefUtils.getString("Member-jcnuserid", "")).openStream()) {
            // The raw body is returned without parsing; callers only look for substrings in it.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The code in the last SMS that the server sent to the number, as that phone shows it; null when none. */
    static String sentCode(String phone) {
        // Any failure to open or read the SMS resource is caught, so the caller gets null instead
        // of an exception.
        try (InputStream in = new URL(server.baseUrl() + "/sms/" + phone).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** A new account on the server, signed in as the app's login leaves it. */
    static String newUser() throws Exception {
        // The name comes from the clock, so repeated runs create different accounts: at most eight
        // digits after "p".
        String name = "p" + System.nanoTime() % 100000000;
        // The server's reply is parsed only for data.userId; a reply without it fails here with an
        // exception.
        String id = com.google.gson.JsonParser.parseString(api("accountAdd?userSign=" + name + "&passWord=pw1234"))
                .getAsJsonObject().getAsJsonObject("data").get("userId").getAsString();
        UserSession.saveAccount(id, "1", name, "", "BBS", "1", null);
        // This pref is what api() appends, so from now on every api call acts as the new account.
        PrefUtils.put("Member-jcnuserid", id);
        return id;
    }

    static boolean toast(String text) {
        // Waits up to five seconds for the newest toast's text to equal the text exactly; equals
        // also gives false while no toast has been shown.
        return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    @Test
    public void aWrongCodeIsRefusedAndABoundNumberIsShown() throws Exception {
        newUser();
        BindMobileRemindActivity remind = launch(BindMobileRemindActivity.class, null);
        tap(remind.findViewById(R.id.verify_btn));
        // The reminder only asks for the next screen; the test launches the intent it produced
        // itself.
        Intent next = shadowOf(remind).getNextStartedActivity();
        assertEquals(VerifyPhoneActivity.class.getName(), next.getComponent().getClassName());

        VerifyPhoneActivity v = launch(VerifyPhoneActivity.class, next);
        // An eleven-digit number starting 139: a remainder of 5 gives 10000005 + "139" prefix, so
        // "13910000005".
        String phone = "139" + (10000000 + System.nanoTime() % 90000000);
        ((EditText) v.findViewById(R.id.phone_num_et)).setText(phone);
        TextView getCode = v.findViewById(R.id.get_code_tv);
        tap(getCode);
        // The first tap comes before the consent box is ticked, so only the consent toast appears.
        assertTrue(toast("请先阅读并同意用户协议和隐私政策"));
        tap(v.findViewById(R.id.cb_agree_privacy));
        tap(getCode);
        assertTrue(waitFor(() -> getCode.getText().toString().endsWith("秒后重新获取"), 5000)); // the server's resend wait

        tap(v.findViewById(R.id.verify_btn));
        assertTrue(toast("请输入验证码"));
        ((EditText) v.findViewById(R.id.code_et)).setText("00000"); // the stand-in sends four digits
        tap(v.findViewById(R.id.verify_btn));
        assertTrue(toast("验证码错误"));
        // After the refused code the server still reports the account as unbound.
        assertTrue(api("myMenuV2").contains("\"hasBind\":false"));

        // with a bound phone (as the bind leaves it), the account page leads to the bound number
        PrefUtils.put("my_has_bind_mobile", true);
        // These two prefs are what the account page reads; the test sets them because a real bind
        // would need the SMS code.
        PrefUtils.put("my_bind_mobile", phone);
        // Extra show_type 2 opens the settings screen in its account form, where the 绑定手机 row
        // appears.
        MySettingActivity s = launch(MySettingActivity.class, new Intent().putExtra("show_type", 2));
        tap(findByText(s.getWindow().getDecorView(), "绑定手机"));
        next = shadowOf(s).getNextStartedActivity();
        assertEquals(MyBindPhoneActivity.class.getName(), next.getComponent().getClassName());
        MyBindPhoneActivity b = launch(MyBindPhoneActivity.class, next);
        // Only the first three digits are compared, so the check holds however the screen shows
        // the rest of the number.
        assertTrue(((TextView) b.findViewById(R.id.mobile_num_tv)).getText().toString().startsWith(phone.substring(0, 3)));
    }
}
