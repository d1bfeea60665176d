package cn.j.guang.post;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostEditTest extends AppTestBase {

    /** Opens the editor from the anonymous group's post button, signed in as user 103 (a member with a bound phone): it has the link tab. */
    private static PostEditActivity open() {
        UserSession.saveAccount("103", "1", "林林", "", "BBS", "1", null);
        PrefUtils.put("Member-jcnuserid", "103");
        PostListActivity list = launch(PostListActivity.class, new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "6").putExtra("tigfg", 0));
        ViewPager pager = list.findViewById(R.id.pager);
        View page = ((PostListActivity.PostPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
        assertTrue(waitFor(() -> page.findViewById(R.id.activity_home_timeline_loading).getVisibility() == View.GONE, 15000)); // the group is in
        tap(page.findViewById(R.id.circle_post_button));
        Intent[] edit = new Intent[1];
        assertTrue(waitFor(() -> (edit[0] = shadowOf(list.getApplication()).getNextStartedActivity()) != null, 5000)); // once the bound phone is known
        assertEquals(PostEditActivity.class.getName(), edit[0].getComponent().getClassName());
        PostEditActivity a = launch(PostEditActivity.class, edit[0]);
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_link_tab).getVisibility()); // a member may add links
        return a;
    }

    private static void send(PostEditActivity a, String text) {
        try { Thread.sleep(1001); } catch (InterruptedException e) { throw new AssertionError(e); } // taps within 1 s of the last are dropped
        CirclePostTest.editor(a.findViewById(R.id.circle_post_multi_content)).setText(text);
        tap(a.findViewById(R.id.common_title_right_layout_text));
        idle();
    }

    @Test
    public void aSentPostAppearsInTheGroupsList() {
        PostEditActivity a = open();
        send(a, "周末去爬山了，山顶的风景很好");
        assertTrue(waitFor(() -> CirclePostTest.groupList(6).contains("周末去爬山了，山顶的风景很好"), 15000));
        PostListActivity list = launch(PostListActivity.class, new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "6")
                .putExtra("tigfg", 0).putExtra("request_from", "recent_open")); // as the groups tab opens a group
        assertTrue(waitFor(() -> texts(list.getWindow().getDecorView()).toString().contains("周末去爬山了，山顶的风景很好"), 15000));
    }

    @Test
    public void emptyOrShortTextIsRefused() {
        PostEditActivity a = open();
        send(a, "");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        send(a, "好");
        assertEquals("内容不能少于5个字", ShadowToast.getTextOfLatestToast());
    }
}
