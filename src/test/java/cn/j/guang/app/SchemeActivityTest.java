package cn.j.guang.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.j.guang.AppTestBase;
import cn.j.guang.ui.activity.SchemeActivity;
import cn.j.guang.ui.activity.market.TimelineListActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.hers.business.model.common.SchemeInfoEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest extends AppTestBase {

    private static Intent open(String link) {
        SchemeActivity a = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void postLinkOpensThePost() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://detail_post/postId=1"));
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(SchemeActivity.class.getName(), ri.activityInfo.name);

        Intent next = open("jcnhers://detail_post/postId=1");
        assertEquals(PostDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", ((SchemeInfoEntity) next.getSerializableExtra("scheme-intent")).getValue("postId"));
    }

    @Test
    public void unknownLinkFallsBackToTheTimeline() {
        Intent next = open("jcnguang://no_such_page/id=3");
        assertEquals(TimelineListActivity.class.getName(), next.getComponent().getClassName());
    }
}
