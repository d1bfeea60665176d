/*
 * Launches SchemeActivity with an ACTION_VIEW intent for each link, requires it to finish at once,
 * and inspects the activity it started, if any. The checks cover the target class and the extras
 * carried over from the link's parts. The first test also checks that the manifest sends such a
 * link to SchemeActivity. The plugin test goes one screen further, to the failure toast.
 */
package cn.j.guang.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.plugin.PluginLoadingActivity;
import cn.j.guang.ui.activity.SchemeActivity;
import cn.j.guang.ui.activity.market.TimelineListActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.hers.business.model.common.SchemeInfoEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deep links: the screen each opens, and a plugin link, which this Android can't start. */
@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest extends AppTestBase {

    /**
     * Returns null when the screen finished without starting anything.
     */
    private static Intent open(String link) {
        SchemeActivity a = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void postLinkOpensThePost() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://detail_post/postId=1"));
        // Resolving through the package manager checks the manifest's intent filter, not only what
        // the screen does once it has started.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(SchemeActivity.class.getName(), ri.activityInfo.name);

        Intent next = open("jcnhers://detail_post/postId=1");
        assertEquals(PostDetailActivity.class.getName(), next.getComponent().getClassName());
        // The parsed link travels as a serialized SchemeInfoEntity, and the value after postId=
        // arrives as the string "1".
        assertEquals("1", ((SchemeInfoEntity) next.getSerializableExtra("scheme-intent")).getValue("postId"));
    }

    @Test
    public void unknownLinkFallsBackToTheTimeline() {
        Intent next = open("jcnguang://no_such_page/id=3");
        assertEquals(TimelineListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void linkWithABadNumberClosesWithoutOpeningAScreen() {
        // folderId=x cannot be read as a number; the screen still finishes, and the null means
        // nothing was started.
        assertNull(open("jcnhers://list_fav_post/folderId=x"));
    }

    @Test
    public void pluginLinkEndsWithTheMessageThatThePluginCantOpen() {
        // The download address sits in braces inside the link. The extras below show that the
        // braces are stripped and the package name is passed on as written.
        Intent next = open("jcnhers://thirdparty_apk/packageName=cn.example.weather/downloadUrl={" + server.baseUrl() + "/pic/weather.apk}");
        assertEquals(PluginLoadingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cn.example.weather", next.getStringExtra("KEY_PLUGIN_PACKAGE_NAME"));
        assertEquals(server.baseUrl() + "/pic/weather.apk", next.getStringExtra("KEY_PLUGIN_URL"));

        PluginLoadingActivity a = launch(PluginLoadingActivity.class, next);
        assertTrue(a.isFinishing()); // the plugin host downloads plugins only below Android 9
        assertEquals(a.getString(R.string.plugin_load_failed), ShadowToast.getTextOfLatestToast());
    }
}
