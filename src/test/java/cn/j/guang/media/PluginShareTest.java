/*
 * Launches the plugin share screen twice with the same share extras. A made-up token makes it
 * finish at once, while a token from the activity's own buildShareToken keeps it open. Tapping the
 * friend share finishes the screen, and the last broadcast carries the result, platform and
 * package back to the plugin.
 */
package cn.j.guang.media;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.common.PluginShareActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A plugin asks the app to share; a request whose token does not match is refused, a share's result is broadcast back. */
@RunWith(RobolectricTestRunner.class)
public class PluginShareTest extends AppTestBase {

    @Test
    public void aSignedRequestIsSharedAndItsResultBroadcastToThePlugin() {
        Intent i = new Intent().putExtra("KEY_SHAREE_TITLE", "天气").putExtra("KEY_SHARE_DESC", "晴")
                .putExtra("KEY_SHARE_URL", "http://127.0.0.1/html/plugin/tools_weather").putExtra("KEY_SHARE_TYPE", 1)
                .putExtra("KEY_SHARE_PACKAGE", "tools_weather");
        // new Intent(i) is a copy, so the bad token does not end up in i.
        PluginShareActivity unsigned = launch(PluginShareActivity.class, new Intent(i).putExtra("KEY_SHARE_TOKEN", "x"));
        assertTrue(unsigned.isFinishing());

        // The token is built from i before it holds a token, using the already-finished instance.
        PluginShareActivity a = launch(PluginShareActivity.class, i.putExtra("KEY_SHARE_TOKEN", unsigned.buildShareToken(i)));
        assertTrue(!a.isFinishing());
        tap(a.findViewById(R.id.layout_dialog_wxfriend)); // no WeChat on this device
        assertTrue(waitFor(a::isFinishing, 3000));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the last broadcast sent; any earlier ones are ignored.
        Intent result = sent.get(sent.size() - 1);
        assertEquals("ACTION_PLUGIN_SHAREE", result.getAction());
        // The default of 0 means a missing extra fails here, and 2 is the result this case must
        // report.
        assertEquals(2, result.getIntExtra("KEY_SHARE_RESULT", 0));
        assertEquals("WEIXIN", result.getStringExtra("KEY_SHARE_PLATFORM"));
        assertEquals("tools_weather", result.getStringExtra("KEY_SHARE_PACKAGE"));
    }
}
