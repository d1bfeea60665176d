/*
 * Checks that each group-related screen shows seeded content. Each test launches one activity with
 * the extras its callers pass, then waits until some text in the window contains an expected
 * string. The two search screens go through search, which types into the shared search box and
 * fires the keyboard's search action. shows polls the decor view's texts for up to 15 seconds and,
 * on failure, puts all of them in the message. The hot-categories test also taps the tools' more
 * entry and checks which activity was started next.
 */
package cn.j.guang.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.j.guang.ui.activity.HotCatActivity;
import cn.j.guang.R;
import cn.j.guang.ui.activity.SelectUserActivity;
import cn.j.guang.ui.activity.common.SearchGroupsActivity;
import cn.j.guang.ui.activity.common.SearchUserActivity;
import cn.j.guang.ui.activity.group.GroupChooserActivity;
import cn.j.guang.ui.activity.group.PlazasGroupsActivity;
import cn.j.guang.ui.activity.group.VisitedGroupsActivity;
import cn.j.guang.ui.activity.mine.MyPluginsActivity;
import cn.j.hers.business.model.group.GroupEntity;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out the first rows of the list
public class GroupScreensTest extends GroupTestSupport {

    @Test
    public void groupChooserShowsTheGroups() {
        signIn(101, "小雨");
        shows(launch(GroupChooserActivity.class, new Intent().putExtra("exs_post_content", "穿搭")
                .putExtra("request_from", "stream_post")), "美食日记");
    }

    @Test
    public void plazasShowsTheGroup() {
        shows(launch(PlazasGroupsActivity.class, new Intent().putExtra(PlazasGroupsActivity.GROUP_TITLE_KEY, "穿搭分享")
                .putExtra(PlazasGroupsActivity.GROUP_ID_KEY, "1")), "穿搭分享");
    }

    @Test
    public void visitedGroupsShowsTheHandedGroups() {
        // Only the title is set: the screen gets the groups through the intent and is not expected
        // to fetch them.
        GroupEntity g = new GroupEntity();
        g.title = "美食日记";
        ArrayList<GroupEntity> visited = new ArrayList<>();
        visited.add(g); // as the groups tab hands on the visited groups it loaded
        shows(launch(VisitedGroupsActivity.class, new Intent().putExtra("exo_visited_groups", visited)), "美食日记");
    }

    @Test
    public void hotCatShowsTheGroupsAndTheToolsWhoseMoreOpensMyPlugins() {
        HotCatActivity a = launch(HotCatActivity.class, new Intent().putExtra("request_from", "stream_entry"));
        shows(a, "Cosplay");
        tap(findByText(a.getWindow().getDecorView(), "更多")); // the tools' row, past its first four
        // The next started intent must name MyPluginsActivity, so the more tap has to be what
        // started it.
        assertEquals(MyPluginsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectUserShowsTheFollowedUsers() {
        signIn(101, "小雨");
        Bundle b = new Bundle();
        b.putString("userId", "101");
        shows(launch(SelectUserActivity.class, new Intent().putExtra("tb", b).putExtra("request_from", "post")), "林林");
    }

    @Test
    public void searchUserFindsTheUser() {
        shows(search(SearchUserActivity.class, "萌"), "阿萌");
    }

    @Test
    public void searchGroupsFindsTheGroup() {
        shows(search(SearchGroupsActivity.class, "美食"), "美食日记");
    }

    private static Activity search(Class<? extends Activity> screen, String words) {
        // as the group chooser and the post editor open it
        Activity a = launch(screen, new Intent().putExtra("exb_started_for_result", true).putExtra("request_from", "stream_post"));
        // Both search screens use the same search box id, which lets one helper serve them.
        EditText box = a.findViewById(R.id.search_groups_search_eidt);
        box.setText(words);
        // The query starts from the keyboard's search action, not from setting the text, so both
        // steps are needed.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return a;
    }

    private static void shows(Activity a, String text) {
        // The condition is evaluated again on each poll. The second texts call rebuilds the
        // message so that a failure shows what was on screen.
        boolean shown = waitFor(() -> texts(a.getWindow().getDecorView()).toString().contains(text), 15000);
        assertTrue(texts(a.getWindow().getDecorView()).toString(), shown);
    }
}
