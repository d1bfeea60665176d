/*
 * Exercises a group's post list screen against the test server. open launches PostListActivity
 * with the extras the groups tab sends and waits until the current pager page hides its loading
 * view; page and pageShows then read texts from that page only, and tab switches lists through the
 * switch view's popup. signInGroup takes the sign-in group's link from the home header JSON and
 * passes it through SchemeActivity, returning the intent it starts so that a test can launch the
 * list itself. Outcomes are checked on the server with api and held, since the screen alone does
 * not show what was stored.
 */
package cn.j.guang.group;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.j.guang.R;
import cn.j.guang.ui.activity.SchemeActivity;
import cn.j.guang.ui.activity.group.PostListActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's list: its tabs, leaving the group, the daily sign-in with its note. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PostListActionsTest extends GroupTestSupport {

    private static PostListActivity open() {
        // as the groups tab opens a group
        Intent i = new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "1").putExtra("tigfg", 0)
                .putExtra("request_from", "recent_open");
        PostListActivity a = launch(PostListActivity.class, i);
        // Waiting on the current page's loading view means the first list request has answered
        // before any assertion.
        assertTrue(waitFor(() -> page(a).findViewById(R.id.activity_home_timeline_loading).getVisibility() == View.GONE, 15000));
        return a;
    }

    private static Intent signInGroup(long user) throws Exception {
        // the sign-in group as the home header's hot item links it: it opens in its sign-in list
        Matcher link = Pattern.compile("\"name\":\"早起打卡\"[^}]*\"schemaUri\":\"([^\"]+)\"").matcher(api("getStreamHeader", user));
        assertTrue(link.find());
        SchemeActivity s = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1))));
        // Robolectric records the start instead of performing it, so the recorded intent is
        // returned for the caller to launch.
        return shadowOf(s).getNextStartedActivity();
    }

    private static View page(PostListActivity a) {
        ViewPager pager = a.findViewById(R.id.pager);
        // Pages are built by the adapter, so the visible one is fetched by the pager's current
        // index rather than by id from the activity.
        return ((PostListActivity.PostPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
    }

    private static boolean pageShows(PostListActivity a, String text) {
        return texts(page(a)).toString().contains(text);
    }

    private static void tab(PostListActivity a, String name) {
        tap(a.findViewById(R.id.group_list_switch_view));
        // The tab choices live in the popup that the tap opened, found as the application's latest
        // popup window.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(((View) findByText(popup.getContentView(), name)));
        idle();
    }

    @Test
    public void theTabsReloadTheEssenceAndTheUsersOwnPosts() throws Exception {
        // User 101 marks the first post as essence, so the essence tab has a known post to show.
        api("applyForEssenceOrStick?type=1&postId=" + FIRST_POST, 101); // the group owner marks it essence
        signIn(102, "阿萌");
        PostListActivity a = open();
        // On the default tab both posts must appear; the message prints the page's texts when they
        // do not.
        assertTrue(texts(page(a)).toString(), pageShows(a, "上班族的一周穿搭") && pageShows(a, "浅色风衣配白鞋"));

        tab(a, "精华");
        assertTrue(waitFor(() -> pageShows(a, "浅色风衣配白鞋"), 15000));
        // The other post must be gone, showing that the tab reloaded its list.
        assertFalse(pageShows(a, "上班族的一周穿搭"));

        tab(a, "我的");
        assertTrue(waitFor(() -> pageShows(a, "上班族的一周穿搭"), 15000));
        // The user's own tab shows their post and drops the essence one, the reverse of the
        // previous check.
        assertFalse(pageShows(a, "浅色风衣配白鞋"));
    }

    @Test
    public void aMemberLeavesTheGroup() throws Exception {
        // User 103 first joins the group through the API, so that the attention button acts as
        // leave.
        api("attentionOn?type=1&objectId=1", 103);
        signIn(103, "林林");
        PostListActivity a = open();
        tap(a.findViewById(R.id.attention_button));
        // The group's list request for user 103 must report attention 0 once the leave is stored.
        assertTrue(waitFor(() -> held("newPostListV5?little_group_id=1", 103, "\"attention\":0"), 15000));
    }

    @Test
    public void theSignInIsHeldWithItsNote() throws Exception {
        signIn(102, "阿萌");
        // Launched with the intent the scheme link produced, so the list opens in the sign-in mode
        // that the link asks for.
        PostListActivity a = launch(PostListActivity.class, signInGroup(102));
        assertTrue(waitFor(() -> page(a).findViewById(R.id.activity_home_timeline_loading).getVisibility() == View.GONE, 15000));
        tap(a.findViewById(R.id.circle_daka_button));
        // The note layout opens only after the sign-in tap, and only then can a note be typed.
        assertTrue(waitFor(() -> a.findViewById(R.id.daka_msg_layout_all).getVisibility() == View.VISIBLE, 15000));
        ((EditText) a.findViewById(R.id.post_detail_reply_et)).setText("今天也来打卡");
        tap(a.findViewById(R.id.send_button_activity_group_detail));

        // Captures the id of an object that starts with {"id":N,"user" and reaches the user's
        // sign-in text without passing a non-empty array; group 1 is then the post that should
        // hold the note.
        Matcher m = Pattern.compile("\\{\"id\":(\\d+),\"user\"(?:[^\\[]|\\[\\])*?阿萌 今天签到了")
                .matcher(api("signin_list?little_group_id=4&page_size=50", 102));
        assertTrue(m.find());
        // The note must be stored in that sign-in post's detail.
        assertTrue(waitFor(() -> held("postDetail?id=" + m.group(1), 102, "今天也来打卡"), 15000));
        // The note layout closes once the send has completed.
        assertTrue(waitFor(() -> a.findViewById(R.id.daka_msg_layout_all).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void leavingWhileTheNotesPictureUploadsSendsNoNote() throws Exception {
        signIn(103, "林林");
        // Built through a controller instead of launch, so the test can drive pause, stop and
        // destroy later.
        org.robolectric.android.controller.ActivityController<PostListActivity> c =
                org.robolectric.Robolectric.buildActivity(PostListActivity.class, signInGroup(103)).setup();
        PostListActivity a = c.get();
        assertTrue(waitFor(() -> page(a).findViewById(R.id.activity_home_timeline_loading).getVisibility() == View.GONE, 15000));
        tap(a.findViewById(R.id.circle_daka_button));
        assertTrue(waitFor(() -> a.findViewById(R.id.daka_msg_layout_all).getVisibility() == View.VISIBLE, 15000));
        ((cn.j.guang.ui.fragment.post.SendContentFragment) a.getSupportFragmentManager().findFragmentById(R.id.sendcontent_fragment))
                .setInputVisibility(View.VISIBLE); // as the soft keyboard's opening shows it
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(a.findViewById(R.id.add_pic_tab));
        // The result is not asserted; the next tap finds the tile if the grid appeared within two
        // seconds.
        waitFor(() -> a.findViewById(R.id.image_grid_view_add_picture) != null, 2000);
        tap(a.findViewById(R.id.image_grid_view_add_picture)); // the add tile
        // An 8 by 8 PNG in the cache directory gives the upload a real file to read.
        java.io.File pic = new java.io.File(a.getCacheDir(), "note.png");
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(pic)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
        }
        java.util.ArrayList<String> paths = new java.util.ArrayList<>(java.util.Arrays.asList(pic.getPath()));
        Intent picked = new Intent().putStringArrayListExtra("loadimagepath", paths).putStringArrayListExtra("selectItemsPreview", paths)
                .putExtra("lvjingimgentitylist", new java.util.ArrayList<>(java.util.Arrays.asList(new cn.j.hers.business.model.post.LvjingImageEntity(pic.getPath(), pic.getPath()))));
        // Answers the request that the add tile started, with result code 200 and the picked path
        // in the extras the screen reads.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 200, picked); // as the photo picker answers
        ((EditText) a.findViewById(R.id.post_detail_reply_et)).setText("带图打卡");
        tap(a.findViewById(R.id.send_button_activity_group_detail));
        android.widget.TextView tip = a.findViewById(R.id.uploadtip);
        // Runs main looper tasks one at a time and stops as soon as uploadtip has text, so the
        // activity is torn down while the upload is under way rather than after it; gives up after
        // 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; tip.length() == 0 && System.currentTimeMillis() < end; ) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask(); // until the picture is on its way
        }
        // Takes the activity through its lifecycle to destruction while the picture is still being
        // sent.
        c.pause().stop().destroy();
        // The condition is never true, so this is a plain 3 second wait that lets any late send
        // reach the server.
        waitFor(() -> false, 3000);
        Matcher m = Pattern.compile("\\{\"id\":(\\d+),\"user\"(?:[^\\[]|\\[\\])*?林林 今天签到了")
                .matcher(api("signin_list?little_group_id=4&page_size=50", 103));
        assertTrue(m.find());
        // The sign-in itself was stored, but its post must not hold the note's text.
        assertFalse(held("postDetail?id=" + m.group(1), 103, "带图打卡"));
    }
}
