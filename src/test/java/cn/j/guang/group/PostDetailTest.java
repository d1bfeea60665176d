/*
 * Drives the post detail screen under Robolectric against the server the support class provides.
 * open waits until the screen shows a known reply of the first post, so tests built on it start
 * from a loaded list. Tests on fresh posts call openPost and wait through shown, which reads the
 * activity's items list rather than views. Server state is checked separately with api and held,
 * so each test asserts both what the server keeps and what the screen shows. newPost and count
 * pull numbers out of raw JSON replies with regular expressions.
 */
package cn.j.guang.group;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.jalrevik.guang.utils.CacheUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out the first rows of the list
public class PostDetailTest extends GroupTestSupport {

    private static PostDetailActivity open(long postId) {
        PostDetailActivity a = openPost(postId);
        // Waiting for a reply's text, not just the post, means the replies have also arrived; the
        // failure message dumps every text on screen.
        boolean shown = waitFor(() -> texts(a.getWindow().getDecorView()).contains("好看！求链接"), 15000);
        assertTrue(texts(a.getWindow().getDecorView()).toString(), shown);
        return a;
    }

    @Test
    public void showsThePostWithItsReplies() {
        PostDetailActivity a = open(FIRST_POST);
        assertTrue(texts(a.getWindow().getDecorView()).toString().contains("浅色风衣配白鞋"));
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.list_view_activity_group_detail)).getRefreshableView();
        java.util.Set<String> shown = new java.util.HashSet<>();
        // Only rows laid out around the selection are in the view tree, so each position is
        // selected in turn and its texts are gathered into one set.
        for (int i = 0; i < list.getCount(); i++) { // each reply with its own floor, the post being the first
            list.setSelection(i);
            idle();
            shown.addAll(texts(a.getWindow().getDecorView()));
        }
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("好看！求链接", "2楼", "颜色很温柔", "3楼")));
    }

    @Test
    public void theBackArrowLeavesThePost() {
        CacheUtils.release(); // a fresh start: no draft is bound
        PostDetailActivity a = open(FIRST_POST);
        tap(a.findViewById(R.id.common_title_left_layout));
        // isFinishing is true once the activity has called finish, without the test having to
        // drive its destruction.
        assertTrue(a.isFinishing());
    }

    @Test
    public void aSentReplyIsInTheNextLoad() {
        signIn(103, "林林");
        PostDetailActivity a = open(FIRST_POST);
        ((EditText) a.findViewById(R.id.post_detail_reply_et)).setText("我也想要同款");
        tap(a.findViewById(R.id.send_button_activity_group_detail));
        // held confirms that the server kept the reply for user 103 before the screen is checked.
        assertTrue(waitFor(() -> held("postDetail?id=" + FIRST_POST, 103, "我也想要同款"), 15000));
        ListView sent = ((PullToRefreshListView) a.findViewById(R.id.list_view_activity_group_detail)).getRefreshableView();
        assertTrue(waitFor(() -> { // the screen it was sent from reloads the reply's page: the reply shows as the newest floor
            sent.setSelection(sent.getCount() - 1);
            return texts(a.getWindow().getDecorView()).toString().contains("我也想要同款");
        }, 15000));

        // A second, newly opened screen shows that the reply came back from the server, not only
        // from the sender's own list.
        PostDetailActivity b = open(FIRST_POST);
        ListView list = ((PullToRefreshListView) b.findViewById(R.id.list_view_activity_group_detail)).getRefreshableView();
        list.setSelection(list.getCount() - 1); // the newest reply is last
        boolean shown = waitFor(() -> texts(b.getWindow().getDecorView()).toString().contains("我也想要同款"), 15000);
        assertTrue(texts(b.getWindow().getDecorView()).toString(), shown);
    }

    @Test
    public void likeAndFavouriteAreCounted() {
        signIn(102, "阿萌");
        PostDetailActivity a = open(FIRST_POST);
        // Counts are read from the server first, so the expectations are relative: with 5 likes
        // before the tap, the server must report 6 and like_num_tv must read "6".
        int likes = count("thumbsUpCountForRoot"), favs = count("favoriteCount");
        tap(a.findViewById(R.id.post_detail_like_layout));
        assertTrue(waitFor(() -> held("postDetail?id=" + FIRST_POST, 102, "\"givenThumbsUp\":true"), 15000));
        assertEquals(likes + 1, count("thumbsUpCountForRoot"));
        // getText returns a CharSequence, so contentEquals compares its characters with the
        // expected string.
        assertTrue(waitFor(() -> ("" + (likes + 1)).contentEquals(((TextView) a.findViewById(R.id.like_num_tv)).getText()), 5000));

        tap(a.findViewById(R.id.post_detail_favorite_ic));
        assertTrue(waitFor(() -> held("postDetail?id=" + FIRST_POST, 102, "\"hasAttention\":true"), 15000));
        assertEquals(favs + 1, count("favoriteCount"));
        assertTrue(waitFor(() -> ("" + (favs + 1)).contentEquals(((TextView) a.findViewById(R.id.post_detail_favorite_text)).getText()), 5000));
        // The folder picker is the latest popup window that the application shadow recorded after
        // the favourite tap.
        ListView folders = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_fav_list);
        assertTrue(waitFor(() -> folders.getAdapter().getCount() > 0, 5000)); // the popup to pick a folder lists the user's folders
    }

    @Test
    public void aPullThatFailsLetsTheNextPullLoad() throws Exception {
        long post = newPost(1);
        // Uses openPost rather than open, since open waits for a reply that only the first post
        // has.
        PostDetailActivity a = openPost(post);
        assertTrue(waitFor(() -> shown(a).contains("r1"), 15000));
        PullToRefreshListView pull = a.findViewById(R.id.list_view_activity_group_detail);
        cn.talrolor.hers.business.AppConfig.forumUrl = "http://127.0.0.1:9"; // no server answers: the pull fails
        pull.setRefreshing();
        // The failed pull must still end; a refresh left running would keep the next setRefreshing
        // from loading.
        assertTrue(waitFor(() -> !pull.isRefreshing(), 15000));
        // Restores the working server address before the second pull.
        pointAppAtServer();
        // r2 is added through the API by another user, so only a successful reload can bring it
        // onto the screen.
        api("topicReply?rootId=" + post + "&content=r2", 102);
        pull.setRefreshing();
        assertTrue(waitFor(() -> shown(a).contains("r2"), 15000));
    }

    @Test
    public void aReplyOnAShortLastPageKeepsTheEarlierFloors() throws Exception {
        signIn(103, "林林");
        // With 11 replies, the first load shows r1 to r10 and a pull up brings r11 alone.
        long post = newPost(11); // a second page of one reply
        PostDetailActivity a = openPost(post);
        assertTrue(waitFor(() -> shown(a).contains("r10"), 15000));
        ((PullToRefreshListView) a.findViewById(R.id.list_view_activity_group_detail)).setRefreshing(); // pulled up: the second page
        assertTrue(waitFor(() -> shown(a).contains("r11"), 15000));
        ((EditText) a.findViewById(R.id.post_detail_reply_et)).setText("r12");
        tap(a.findViewById(R.id.send_button_activity_group_detail));
        assertTrue(waitFor(() -> shown(a).contains("r12"), 15000));
        // Expected order is the post's content c, then r1 to r12, 13 entries; a reload that kept
        // only the last page, or appended rows twice, fails the equality.
        java.util.List<String> all = new java.util.ArrayList<>(java.util.Arrays.asList("c"));
        for (int i = 1; i <= 12; i++) all.add("r" + i);
        assertEquals(all, shown(a));
    }

    /** A new post by 阿萌 with replies r1, r2... */
    private static long newPost(int replies) throws Exception {
        // (?s) lets .* cross line breaks, so the whole reply collapses to the captured digits,
        // e.g. {"postId":42} becomes 42; with no postId the text stays as it is and parseLong
        // throws.
        long post = Long.parseLong(api("addPost?groupId=1&title=t&content=c", 102).replaceAll("(?s).*\"postId\":(\\d+).*", "$1"));
        for (int i = 1; i <= replies; i++) api("topicReply?rootId=" + post + "&content=r" + i, 102);
        return post;
    }

    /** The texts of the post and its replies that the screen holds, in order. */
    private static java.util.List<String> shown(PostDetailActivity a) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Reads the activity's items field, so rows scrolled out of view still count.
        for (cn.j.hers.business.model.post.PostDetailBaseItemEntity e : a.items) out.add(e.showContent);
        return out;
    }

    /** A count in the first post's detail as the server holds it. */
    private static int count(String name) {
        try {
            // Uses the same capture as newPost on the named field; the checked failure is rethrown
            // as an AssertionError because the callers declare no exceptions.
            return Integer.parseInt(api("postDetail?id=" + FIRST_POST, 102).replaceAll("(?s).*\"" + name + "\":(\\d+).*", "$1"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
