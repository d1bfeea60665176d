/*
 * Drives a circle post through the app against the test server. The start config is fetched so the
 * post-type order is stored, and a user is signed in. The group's list screen is then opened, and
 * its post button leads to the circle editor, whose recorded intent is launched by hand. The
 * editor's type popup is checked against the server's types and one is chosen. Text is typed and
 * sent, and the group's list, read straight over HTTP, is polled until the text shows. editor and
 * groupList are reused by other tests in this package.
 */
package cn.j.guang.post;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.post.CirclePostActivity;
import cn.jalrevik.guang.service.RedDotManager;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CirclePostTest extends AppTestBase {

    /** The first text box of the multi editor (text and image rows) that a group's post button opens. */
    static EditText editor(View v) {
        // The search is depth-first in child order, so the first EditText in layout order wins,
        // and null comes back when the tree holds none.
        if (v instanceof EditText) return (EditText) v;
        // The instanceof test in the loop condition ends the loop at once for a leaf view, so a
        // view that is not a group falls through to null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editor(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    static String groupList(long groupId) {
        // The group's list is read straight from the test server, so what the server stored is
        // checked and no screen is involved.
        try (InputStream in = new URL(server.baseUrl() + "/api/newPostListV5?groupId=" + groupId).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure gives an empty string, so a waitFor polling with contains() keeps
            // waiting instead of throwing.
            return "";
        }
    }

    @Test
    public void aPostWrittenIntoACircleAppearsInItsList() {
        RedDotManager.fetchStartConfig(RuntimeEnvironment.getApplication(), null); // at the start: the post types, by name, plain posts first
        // The test waits until the fetched order is saved and holds a known type before any screen
        // that may read it is opened.
        assertTrue(waitFor(() -> PrefUtils.getString("post_type_order", "").contains("图文帖"), 5000));
        UserSession.saveAccount("103", "1", "林林", "", "BBS", "1", null);
        PrefUtils.put("Member-jcnuserid", "103");
        PostListActivity list = launch(PostListActivity.class, new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "1").putExtra("tigfg", 0));
        ViewPager pager = list.findViewById(R.id.pager);
        // The adapter hands out its pages, and the current one holds the loading view and the post
        // button.
        View page = ((PostListActivity.PostPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
        // The post button is tapped only after the loading view is gone.
        assertTrue(waitFor(() -> page.findViewById(R.id.activity_home_timeline_loading).getVisibility() == View.GONE, 15000));
        tap(page.findViewById(R.id.circle_post_button)); // a group's post button opens the circle editor
        // The one-element array lets the lambda hand out the intent it caught, since a lambda
        // cannot assign a local variable.
        Intent[] edit = new Intent[1];
        assertTrue(waitFor(() -> (edit[0] = shadowOf(list.getApplication()).getNextStartedActivity()) != null, 5000));
        assertEquals(CirclePostActivity.class.getName(), edit[0].getComponent().getClassName());
        // The started intent is only recorded, so the editor is launched from it explicitly.
        CirclePostActivity a = launch(CirclePostActivity.class, edit[0]);
        tap(a.findViewById(R.id.bottombar_type_option)); // its type popup offers the server's post types
        View types = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        // If the check fails, the message shows the texts the popup actually holds.
        assertTrue(texts(types).toString(), texts(types).containsAll(Arrays.asList("普通帖", "投票帖", "图文帖")));
        tap(findByText(types, "图文帖"));
        // Queued work from the type choice is let run before the text is typed.
        idle();
        editor(a.findViewById(R.id.circle_post_multi_content)).setText("今天的穿搭：米色毛衣配牛仔裤");
        tap(a.findViewById(R.id.common_title_right_layout_text));
        // Sending completes in the background, so the server's list is polled for up to 15 s.
        assertTrue(waitFor(() -> groupList(1).contains("今天的穿搭：米色毛衣配牛仔裤"), 15000));
    }
}
