/*
 * Drives the contributor ranking as user 101. It opens group 1's post list and waits for the
 * ranking entry in the current page's header, then taps it and checks that the started intent's
 * "tb" bundle carries groupId 1. It launches the ranking from that same intent, checks the
 * signed-in user's own summary line (contribution, a label, a place), and then toggles the follow
 * button on user 102's row. The result is checked both in the server's personalAttentionUser
 * answer and in the button's label.
 */
package cn.j.guang.group;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.j.guang.R;
import cn.j.guang.ui.activity.group.GroupCtribtrRankActivity;
import cn.j.guang.ui.activity.group.PostListActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out every row
public class GroupRankTest extends GroupTestSupport {

    @Test
    public void rankListsTheContributorsAndFollowsOne() {
        signIn(101, "小雨");
        // the group's page shows its top contributors in its header; a tap there opens the ranking
        PostListActivity list = launch(PostListActivity.class, new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "1"));
        ViewPager pager = list.findViewById(R.id.pager);
        // A one-slot array lets the lambda, which may only capture effectively final locals, hand
        // the found header view back out.
        View[] rank = new View[1];
        // The page is fetched again on every poll because the adapter may not have built it yet.
        // The wait ends only once the view exists and is visible.
        assertTrue(waitFor(() -> (rank[0] = ((PostListActivity.PostPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem())
                .findViewById(R.id.circle_header_layout_rank)) != null && rank[0].getVisibility() == View.VISIBLE, 15000));
        tap(rank[0]);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(1, open.getBundleExtra("tb").getLong("groupId"));
        GroupCtribtrRankActivity a = launch(GroupCtribtrRankActivity.class, open);
        assertTrue(waitFor(() -> findByText(top(a), "阿萌") != null, 15000));
        assertTrue(texts(top(a)).toString(), texts(top(a)).toString().matches(".*小雨, 贡献值 \\d+, [^,]+, 第\\d+名.*"));

        View row = findByText(top(a), "阿萌");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        TextView follow = row.findViewById(R.id.group_ctribtr_rank_btn_focus);
        // The expected first label and the final state both follow from what the server already
        // holds, so the test passes whether or not 101 follows 102 beforehand.
        boolean before = held("personalAttentionUser?personId=101", 101, "阿萌");
        assertEquals(before ? "已关注" : "关注", follow.getText().toString());
        tap(follow);
        assertTrue(waitFor(() -> held("personalAttentionUser?personId=101", 101, "阿萌") != before, 15000));
        assertTrue(waitFor(() -> follow.getText().toString().equals(before ? "关注" : "已关注"), 5000));
    }
}
