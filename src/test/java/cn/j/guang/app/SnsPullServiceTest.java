/*
 * Makes the StubServer hold one notice for user 101, runs the pull service once as that user, and
 * checks the broadcast the service sends with what it pulled. The service's static requesting flag
 * is cleared by reflection first, because that static state outlives earlier tests.
 */
package cn.j.guang.app;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;

import cn.j.guang.AppTestBase;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.model.PullEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnsPullServiceTest extends AppTestBase {

    /**
     * Returns the first broadcast sent so far with the pull action, or null; Robolectric keeps
     * every broadcast the application sent.
     */
    private static Intent pulled(Application app) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if ("action_pull_msg_hers".equals(i.getAction())) return i;
        return null;
    }

    @Test
    public void pullPostsTheUnreadMessageCount() throws Exception {
        // user 102 follows user 101: the server leaves 101 a notice
        try (InputStream in = new URL(server.baseUrl() + "/api/attentionOn?type=2&objectId=101&jcnuserid=102").openStream()) {
            // The reply is read to the end so the server has handled the follow before the pull
            // starts.
            in.readAllBytes();
        }
        // The pull then asks as user 101, the user the notice was left for.
        PrefUtils.putPref("Member-jcnuserid", "101");
        // a pull that an earlier test's screen left in flight would hold this one back
        java.lang.reflect.Field requesting = SnsPullService.class.getDeclaredField("requesting");
        requesting.setAccessible(true);
        requesting.set(null, false);
        Application app = RuntimeEnvironment.getApplication();

        SnsPullService service = Robolectric.buildService(SnsPullService.class, new Intent(app, SnsPullService.class))
                .create().startCommand(0, 1).get();
        // Starting the service must have put it in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Allows up to ten seconds for the reply, which arrives on another thread, to become the
        // broadcast.
        assertTrue(waitFor(() -> pulled(app) != null, 10000));
        PullEntity bean = (PullEntity) pulled(app).getSerializableExtra("bean");
        assertEquals(7, bean.cueWay);
        assertEquals(1, bean.showCondition.conditonValue);
    }
}
