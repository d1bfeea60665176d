/*
 * Opens group 1's post list as the groups tab does and waits for both seeded posts to show. One
 * test taps a post row, checks that the started intent opens PostDetailActivity, and looks up the
 * post id it carries in the server's postDetail answer. The other joins as user 103 and waits for
 * the list API to report attention 1.
 */
package cn.j.guang.group;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.j.guang.R;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out the first rows of the list
public class PostListTest extends GroupTestSupport {

    @Test
    public void showsTheGroupsPostsAndARowOpensItsPost() {
        PostListActivity a = open();
        tap(findByText(a.getWindow().getDecorView(), "上班族的一周穿搭，欢迎补充"));
        Intent post = shadowOf(a).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), post.getComponent().getClassName());
        // User 0 is passed as jcnuserid, so this lookup does not depend on who is signed in.
        assertTrue(held("postDetail?id=" + post.getLongExtra("", 0), 0, "通勤穿什么"));
    }

    @Test
    public void joinReachesTheServer() {
        signIn(103, "林林");
        PostListActivity a = open();
        tap(a.findViewById(R.id.attention_button));
        // Polled because the join reaches the server asynchronously: attention 1 in group 1's list
        // as user 103 marks it.
        assertTrue(waitFor(() -> held("newPostListV5?little_group_id=1", 103, "\"attention\":1"), 15000));
    }

    private static PostListActivity open() {
        // as the groups tab opens a group
        Intent i = new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "1").putExtra("tigfg", 0)
                .putExtra("request_from", "recent_open");
        PostListActivity a = launch(PostListActivity.class, i);
        boolean shown = waitFor(() -> texts(a.getWindow().getDecorView()).toString().contains("上班族的一周穿搭"), 15000);
        assertTrue(texts(a.getWindow().getDecorView()).toString(), shown);
        assertTrue(texts(a.getWindow().getDecorView()).toString().contains("浅色风衣配白鞋"));
        return a;
    }
}
