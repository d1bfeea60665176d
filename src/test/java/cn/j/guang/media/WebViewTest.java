/*
 * Drives the in-app web view screen under Robolectric. Each test opens WebViewActivity through
 * open, which wraps the link in the "tb" bundle that MineNavigator builds. The test then reads the
 * screen's WebView shadow for the loaded URL, the registered JavaScript interfaces and the
 * WebViewClient. Tests call bridge methods and link overrides directly and run idle before
 * asserting, so the UI work those calls post has landed. A link under the shared server's base URL
 * gets the app_interface bridge and other hosts do not, as the second test checks.
 */
package cn.j.guang.media;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.ClipboardHelper;
import cn.j.guang.ui.activity.WebViewActivity;
import cn.j.guang.ui.activity.jsbridge.JsBridge;
import cn.j.guang.ui.activity.jsbridge.ShareHelper;
import cn.j.guang.ui.activity.mine.MineNavigator;
import cn.j.guang.ui.activity.mine.MyLoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web view page: it loads the link, and the page's JS bridge calls reach the app. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest extends AppTestBase {

    /**
     * Builds the extras the activity reads under "tb" and launches it. The title "活动页" passed here
     * is the text the first test later finds among the screen's texts.
     */
    private static WebViewActivity open(String url) {
        Intent i = new Intent();
        i.putExtra("tb", MineNavigator.getInstance().buildWebViewBundle(6, "活动页", url, false, null));
        return launch(WebViewActivity.class, i);
    }

    /**
     * Casts the view with id activity_webview_web to WebView so shadowOf returns a ShadowWebView.
     * Each call looks the view up again, so it follows whatever WebView the activity holds at that
     * moment.
     */
    private static ShadowWebView web(WebViewActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.activity_webview_web));
    }

    @Test
    public void loadsThePageAndItsBridgeCallsReachTheApp() {
        String url = server.baseUrl() + "/html/plugin/tools_weather";
        WebViewActivity a = open(url);
        assertEquals(url, web(a).getLastLoadedUrl());
        assertTrue(texts(a.getWindow().getDecorView()).contains("活动页"));

        ((ShareHelper) web(a).getJavascriptInterface("app_interface")).setTitleVisible(0);
        // The bridge call's effect on home_title shows only after the main looper runs its queued
        // work, so idle comes before the visibility check.
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.home_title).getVisibility());

        JsBridge bridge = (JsBridge) web(a).getJavascriptInterface("duiba_app");
        bridge.login();
        idle();
        // getNextStartedActivityForResult pops the recorded start, so it is read once for the one
        // start that login caused. Both the target class and the request code it carries are
        // checked.
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MyLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(107, login.requestCode);

        bridge.copyCode("HERS2024"); // the page's code goes to the clipboard, and its refresh reloads it
        bridge.localRefresh("{}");
        idle();
        assertEquals("HERS2024", ClipboardHelper.getClipboardText(a).toString());
        // getReloadInvocations counts reload calls on the shadow, so exactly 1 means localRefresh
        // caused one reload and no more.
        assertEquals(1, web(a).getReloadInvocations());
    }

    @Test
    public void theAppBridgeServesTheAppsOwnPagesAlone() {
        String own = server.baseUrl() + "/html/plugin/tools_weather";
        WebViewActivity a = open("https://help.example/xkskt/help");
        assertNull(web(a).getJavascriptInterface("app_interface"));

        WebView view = a.findViewById(R.id.activity_webview_web);
        // The client is called directly, as the WebView would call it on navigation. The checks
        // show the app_interface registration is added for the app's own page and removed again
        // for a foreign one.
        web(a).getWebViewClient().shouldOverrideUrlLoading(view, own); // a link on to the app's own page
        assertTrue(web(a).getJavascriptInterface("app_interface") instanceof ShareHelper);
        web(a).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/page");
        assertNull(web(a).getJavascriptInterface("app_interface"));
    }

    @Test
    public void anEmptyLinkLoadsNothingAndAnAppLinkLeavesTheWebView() {
        // With an empty link getLastLoadedUrl stays null, meaning loadUrl was never called.
        assertNull(web(open("")).getLastLoadedUrl());

        WebViewActivity a = open("jcnhers://post?id=1");
        // A link in the app's own scheme is handed on as a new activity with the same data string,
        // and the web screen finishes itself.
        assertTrue(a.isFinishing());
        assertEquals("jcnhers://post?id=1", shadowOf(a).getNextStartedActivity().getDataString());
    }
}
