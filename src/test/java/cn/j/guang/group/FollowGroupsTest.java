/*
 * Starts from the main screen's groups tab, opens the followed groups and checks the groups the
 * server holds for the signed-in user. Cosplay, which the user does not follow, is absent. A tap
 * on a row opens its PostListActivity with the group's id and the request_from source.
 */
package cn.j.guang.group;

import android.content.Intent;
import android.view.View;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.j.guang.R;
import cn.j.guang.ui.activity.FollowGroupsActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.jalrevik.guang.ui.activity.main.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The followed groups, opened from the groups tab: the groups the server holds for the user, a tap opens one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out the first rows of the list
public class FollowGroupsTest extends GroupTestSupport {

    @Test
    public void showsTheUsersGroupsAndOpensTheTappedOne() {
        signIn(101, "小雨"); // a member of groups 1 and 3
        MainActivity main = launch(MainActivity.class, null);
        // Tab index 1 is the groups tab, whose header holds groups_header_followed.
        tap(((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(1));
        // idle lets the tab switch finish before its header is tapped.
        idle();
        tap(main.findViewById(R.id.groups_header_followed));
        // The followed list is started for a result, so it is read with
        // getNextStartedActivityForResult.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FollowGroupsActivity.class.getName(), open.getComponent().getClassName());

        FollowGroupsActivity a = launch(FollowGroupsActivity.class, open);
        View decor = a.getWindow().getDecorView();
        assertTrue(texts(decor).toString(), waitFor(() -> findByText(decor, "美食日记") != null, 15000));
        assertTrue(texts(decor).toString(), texts(decor).contains("每天的穿搭灵感"));
        assertNull(findByText(decor, "Cosplay"));

        View row = findByText(decor, "美食日记");
        while (row.getId() != R.id.layout_recommend_bottom) row = (View) row.getParent();
        tap(row);
        Intent group = shadowOf(a).getNextStartedActivity();
        assertEquals(PostListActivity.class.getName(), group.getComponent().getClassName());
        // The group id goes on as a String extra, "3", not a number.
        assertEquals("3", group.getStringExtra(PostListActivity.GROUP_ID_KEY));
        assertEquals("follow_group", group.getStringExtra("request_from"));
    }
}
