package cn.j.guang.post;

import android.content.Intent;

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

@RunWith(RobolectricTestRunner.class)
public class PostEditTest extends AppTestBase {

    /** Opens the editor as a group's post button does, signed in as user 103. */
    private static PostEditActivity open(long groupId) {
        UserSession.saveAccount("103", "1", "林林", "", "BBS", "1", null);
        PrefUtils.put("Member-jcnuserid", "103");
        return launch(PostEditActivity.class, new Intent().putExtra("exs_group_id", "" + groupId)
                .putExtra("exi_group_type", 0).putExtra("request_from", "group_post"));
    }

    private static void send(PostEditActivity a, String text) {
        try { Thread.sleep(1001); } catch (InterruptedException e) { throw new AssertionError(e); } // taps within 1 s of the last are dropped
        CirclePostTest.editor(a.findViewById(R.id.circle_post_multi_content)).setText(text);
        tap(a.findViewById(R.id.common_title_right_layout_text));
        idle();
    }

    @Test
    public void aSentPostAppearsInTheGroupsList() {
        PostEditActivity a = open(3);
        send(a, "周末去爬山了，山顶的风景很好");
        assertTrue(waitFor(() -> CirclePostTest.groupList(3).contains("周末去爬山了，山顶的风景很好"), 15000));
        PostListActivity list = launch(PostListActivity.class, new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "3")
                .putExtra("tigfg", 0).putExtra("request_from", "recent_open")); // as the groups tab opens a group
        assertTrue(waitFor(() -> texts(list.getWindow().getDecorView()).toString().contains("周末去爬山了，山顶的风景很好"), 15000));
    }

    @Test
    public void emptyOrShortTextIsRefused() {
        PostEditActivity a = open(3);
        send(a, "");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        send(a, "好");
        assertEquals("内容不能少于5个字", ShadowToast.getTextOfLatestToast());
    }
}
