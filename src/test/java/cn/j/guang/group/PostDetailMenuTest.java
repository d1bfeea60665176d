/*
 * Covers two menus on the post screen. open waits until the reply bar is visible. share taps the
 * share button, then a platform entry in the topmost window, then idles so that the toast is
 * checked after the tap's work has run. The removal test adds a post as user 103 through the API,
 * parses its id from the answer and turns host resolving on, all before signing in as group 1's
 * owner. It then picks the remove action, ticks a target group and confirms, expecting the post to
 * leave group 1's list and its detail to report it gone.
 */
package cn.j.guang.group;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import cn.j.guang.AppBootstrap;
import cn.j.guang.R;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.jalrevik.guang.service.RedDotManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A post's share menu and the group owner's removal of a post from the group. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PostDetailMenuTest extends GroupTestSupport {

    private static PostDetailActivity open(long postId) {
        PostDetailActivity a = openPost(postId);
        assertTrue(waitFor(() -> a.findViewById(R.id.post_detail_reply_bar).getVisibility() == View.VISIBLE, 15000));
        return a;
    }

    private static void share(PostDetailActivity a, int platform) {
        tap(a.findViewById(R.id.land_loard_button_activity_group_detail));
        tap(top(a).findViewById(platform));
        idle();
    }

    @Test
    public void theShareGoesToTheOutsideAppsWhichAreMissing() {
        PostDetailActivity a = open(FIRST_POST);
        assertEquals(View.VISIBLE, a.findViewById(R.id.land_loard_button_activity_group_detail).getVisibility());
        share(a, R.id.layout_dialog_wxfriend);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        share(a, R.id.layout_dialog_qqfriend);
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGroupOwnerRemovesAPostFromTheGroup() throws Exception {
        String sent = api("addPost?groupId=1&title=" + URLEncoder.encode("旧鞋转让", "UTF-8")
                + "&content=" + URLEncoder.encode("九成新，便宜出", "UTF-8"), 103);
        // The regex keeps only the digits after postId=. An answer without postId= is left whole,
        // and parseLong then throws.
        long id = Long.parseLong(sent.replaceAll(".*postId=(\\d+).*", "$1"));
        RedDotManager.fetchStartConfig(RuntimeEnvironment.getApplication(), null); // the app's start turns host resolving on
        assertTrue(waitFor(AppBootstrap::isAgreed, 5000));
        signIn(101, "小雨"); // the owner of group 1

        PostDetailActivity a = open(id);
        tap(a.findViewById(R.id.more_button_activity_group_detail));
        idle();
        View item = findByText(a.findViewById(R.id.recyclerView), "移出圈子");
        while (item.getParent() != a.findViewById(R.id.recyclerView)) item = (View) item.getParent();
        tap(item.findViewById(R.id.layout_all));
        assertTrue(waitFor(() -> findByText(a.findViewById(R.id.list), "穿搭分享") != null, 5000));
        View row = findByText(a.findViewById(R.id.list), "穿搭分享");
        tap(((View) row.getParent()).findViewById(R.id.detail_group_check));
        tap(a.findViewById(R.id.get_value));

        // page_size=50 lets the check look well past the first few posts of group 1's list.
        assertTrue(waitFor(() -> !held("newPostListV5?little_group_id=1&page_size=50", 101, "九成新，便宜出"), 15000));
        assertTrue(held("postDetail?id=" + id, 101, "帖子不存在或已被删除"));
    }
}
