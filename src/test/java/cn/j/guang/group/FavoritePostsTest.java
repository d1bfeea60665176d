/*
 * Exercises the favourite-folder screens against the test server through GroupTestSupport. api
 * calls set up folders, posts and favourites as given users, and signIn sets who the app acts as.
 * held polls an endpoint for a user and string, so UI actions are checked on the server side as
 * well as on screen. The tests cover an owner removing a post and a second user following the
 * folder, a private folder that loads after a pull, row reuse, favouriting into a chosen folder,
 * paging that stops on an empty page, and the plugin list.
 */
package cn.j.guang.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.R;
import cn.j.guang.library.pulltorefresh.PullToRefreshListView;
import cn.j.guang.ui.activity.favorite.FavoritePostsActivity;
import cn.j.guang.ui.activity.favorite.FeaturesActivity;
import cn.j.guang.ui.activity.favorite.PostReleFavorritesActivity;
import cn.j.guang.ui.activity.favorite.SelectFavFlolderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The h2000dp qualifier gives a tall screen, so every row is laid out and can be found by text.
 * One test overrides it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough to lay out the rows
public class FavoritePostsTest extends GroupTestSupport {

    /** Creates a folder for the user on the server and returns its id. */
    private static long newFolder(long uid, String name) throws Exception {
        // The name is URL-encoded because it holds non-ASCII text. The regex keeps the digits
        // after "favoriteFolderId":. If that key is missing, replaceAll returns the whole reply
        // and parseLong throws.
        String out = api("createFavoriteFolder?privacy=false&favoriteFolderName=" + java.net.URLEncoder.encode(name, "UTF-8"), uid);
        return Long.parseLong(out.replaceAll(".*\"favoriteFolderId\":(\\d+).*", "$1"));
    }

    @Test
    public void aFolderShowsItsPostsAndTheOwnerRemovesOne() throws Exception {
        signIn(102, "阿萌");
        long folder = newFolder(102, "阿萌的收藏");
        // type=3 with a favoriteFolderId puts FIRST_POST into the new folder, as the detail checks
        // below show.
        api("attentionOn?type=3&objectId=" + FIRST_POST + "&favoriteFolderId=" + folder, 102);
        Bundle tb = new Bundle(); // as MineNavigator.openFavoritePosts puts it
        tb.putLong("favid", folder);
        tb.putString("rsfrom", "favorite_all");
        FavoritePostsActivity a = launch(FavoritePostsActivity.class, new Intent().putExtra("tb", tb));
        assertTrue(waitFor(() -> texts(top(a)).toString().contains("浅色风衣配白鞋"), 15000));
        assertTrue(texts(top(a)).toString(), texts(top(a)).containsAll(java.util.Arrays.asList("阿萌的收藏", "共1篇帖子", "编辑收藏夹")));

        tap(a.findViewById(R.id.collect_view)); // the owner's cancel-favourite, after its animation
        String detail = "favoriteFolderDetail?favoriteFolderId=" + folder;
        // The removal is confirmed on the server first, then on screen.
        assertTrue(waitFor(() -> !held(detail, 102, "浅色风衣配白鞋"), 15000));
        assertFalse(texts(top(a)).toString().contains("浅色风衣配白鞋"));

        // The same bundle is reused, so the same folder opens as the second user.
        signIn(101, "小雨"); // another user sees the now empty folder and follows it
        FavoritePostsActivity b = launch(FavoritePostsActivity.class, new Intent().putExtra("tb", tb));
        assertTrue(waitFor(() -> texts(top(b)).containsAll(java.util.Arrays.asList("收藏夹里还没有帖子", "关注")), 15000));
        tap(b.findViewById(R.id.item_fav_post_header_attention_layout));
        // The follow is confirmed in user 101's followed-folder list before the button's label is
        // checked.
        assertTrue(waitFor(() -> held("personalAttentionFavoriteFolderList?personalUserId=101", 101, "阿萌的收藏"), 15000));
        assertTrue(waitFor(() -> texts(top(b)).contains("取消关注"), 5000));
    }

    @Test
    public void aFolderRefusedOnceLoadsOnTheNextRefresh() throws Exception {
        // api takes the user id itself, so this setup runs as 102 while the app is later signed in
        // as 101.
        long folder = newFolder(102, "阿萌的私藏");
        String sent = api("addPost?groupId=1&title=t&content=" + java.net.URLEncoder.encode("新编的发带", "UTF-8"), 102);
        // The new post's id is cut out of the addPost reply by matching postId= followed by
        // digits.
        api("attentionOn?type=3&objectId=" + sent.replaceAll(".*postId=(\\d+).*", "$1") + "&favoriteFolderId=" + folder, 102);
        api("modifyFavoriteFolder?privacy=true&favoriteFolderId=" + folder, 102);
        signIn(101, "小雨"); // the server refuses another user a private folder
        Bundle tb = new Bundle();
        tb.putLong("favid", folder);
        // Only favid is put in the bundle. No rsfrom is needed to load the folder.
        FavoritePostsActivity a = launch(FavoritePostsActivity.class, new Intent().putExtra("tb", tb));
        assertTrue(waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()), 15000));

        api("modifyFavoriteFolder?privacy=false&favoriteFolderId=" + folder, 102); // the owner shows it
        View list = a.findViewById(R.id.circle_list_view_my); // a finger pulls the list down: it loads anew
        // All events share the press time t. Each move's event time grows with y, so the drag is
        // spread over 700 ms.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Six moves run from y=150 to y=650 in 100 px steps, 600 px below the press at 50. That is
        // a drag the list treats as pull-to-refresh.
        for (int y = 150; y <= 650; y += 100) list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
        assertTrue(waitFor(() -> texts(top(a)).toString().contains("新编的发带"), 15000));
    }

    @Test
    public void aRecycledRowKeepsNoTitleForAPictureOnlyPost() throws Exception {
        signIn(102, "阿萌");
        long folder = newFolder(102, "阿萌的图");
        for (String content : new String[]{"新做的披肩", "[img]/pic/p2.png[/img]"}) { // a post with text, one with a picture only
            String sent = api("addPost?groupId=1&title=t&content=" + java.net.URLEncoder.encode(content, "UTF-8"), 102);
            api("attentionOn?type=3&objectId=" + sent.replaceAll(".*postId=(\\d+).*", "$1") + "&favoriteFolderId=" + folder, 102);
        }
        Bundle tb = new Bundle();
        tb.putLong("favid", folder);
        FavoritePostsActivity a = launch(FavoritePostsActivity.class, new Intent().putExtra("tb", tb));
        assertTrue(waitFor(() -> findByText(top(a), "新做的披肩") != null, 15000));
        // Climbs from the title's view to the row that is a direct child of the ListView.
        View row = findByText(top(a), "新做的披肩");
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        ListView list = (ListView) row.getParent();
        // getPositionForView counts header views. If the text row sits at the first data position,
        // the picture post is at adapter index 1, otherwise at 0. With one header and the row at
        // position 1, pic = 1.
        int pic = list.getPositionForView(row) == list.getHeaderViewsCount() ? 1 : 0; // the other of the two posts
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(pic, row, list); // the list reuses the row
        // The wrapped adapter was just handed the text row as convertView, as the list does when
        // it scrolls. The rebound row must not still carry the old title.
        assertFalse(texts(row).contains("新做的披肩"));
    }

    @Test
    public void aPostIsFavouritedIntoTheTappedFolderAndListedWithIt() throws Exception {
        signIn(103, "林林");
        long folder = newFolder(103, "林林的精选");
        // as PostEditActivity opens it once a post is sent
        SelectFavFlolderActivity a = launch(SelectFavFlolderActivity.class, new Intent().putExtra("msgPostId", FIRST_POST)
                .putExtra("folder_isfrom_post", true).putExtra("request_from", "post_edit"));
        // The folder list loads from the server, so the new folder's name is polled for.
        assertTrue(waitFor(() -> findByText(top(a), "林林的精选") != null, 15000));
        RecyclerView list = a.findViewById(R.id.recyclerView);
        View row = findByText(list, "林林的精选");
        while (row.getParent() != list) row = (View) row.getParent();
        // The row's left and top are relative to the RecyclerView, so the tap goes through the
        // list at the row's centre.
        tap(list, row);
        // The check mark shows as soon as the row is tapped, before commit.
        assertTrue(row.findViewById(R.id.folderisselected).getVisibility() == View.VISIBLE);
        tap(a.findViewById(R.id.folder_commit_btn));
        // After commit the folder's detail must hold the first post's title. The screen then
        // finishes itself.
        assertTrue(waitFor(() -> held("favoriteFolderDetail?favoriteFolderId=" + folder, 103, "浅色风衣配白鞋"), 15000));
        assertTrue(waitFor(a::isFinishing, 5000));

        // the folders that hold the post, as its detail's "more folders" opens them
        Activity rele = launch(PostReleFavorritesActivity.class, new Intent().putExtra("msgPostId", FIRST_POST).putExtra("request_from", "post"));
        // The post's related-folder list must include the folder it was just added to.
        assertTrue(waitFor(() -> findByText(top(rele), "林林的精选") != null, 15000));
    }

    @Test
    @Config(qualifiers = "h470dp") // a phone's height: the first page of folders runs below the screen
    public void aPageThatComesBackEmptyEndsTheFolderListInsteadOfRepeatingIt() throws Exception {
        // The post id is taken straight from the addPost reply.
        String post = api("addPost?groupId=1&title=t&content=" + java.net.URLEncoder.encode("十一个收藏夹", "UTF-8"), 102).replaceAll(".*postId=(\\d+).*", "$1");
        long user = 0, folder = 0;
        for (int i = 1; i <= 11; i++) { // eleven users each put the post into a folder of theirs
            // nanoTime makes each userSign unique. The new userId is read from its quoted JSON
            // value.
            user = Long.parseLong(api("accountAdd?passWord=pw1234&userSign=f" + System.nanoTime(), 0).replaceAll(".*\"userId\":\"(\\d+)\".*", "$1"));
            // user and folder keep the last pair after the loop, and that pair is made private
            // below.
            api("attentionOn?type=3&objectId=" + post + "&favoriteFolderId=" + (folder = newFolder(user, "夹" + i)), user);
        }
        Activity a = launch(PostReleFavorritesActivity.class, new Intent().putExtra("msgPostId", Long.parseLong(post)).putExtra("request_from", "post"));
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.circle_list_view_my)).getRefreshableView();
        // The first page holds ten of the eleven folders.
        assertTrue(waitFor(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 10, 15000));
        // Making the last folder private leaves ten visible folders, all already shown, so the
        // next page comes back empty.
        api("modifyFavoriteFolder?privacy=true&favoriteFolderId=" + folder, user); // one leaves the list before the next page is read
        // Each selection of the last row asks for more. waitFor(() -> false, 1500) always times
        // out and serves as a 1.5 s pause.
        for (int i = 0; i < 3; i++) { // the user swipes to the bottom, again and again
            list.setSelection(list.getCount() - 1);
            waitFor(() -> false, 1500);
        }
        // The count must stay at ten: the empty page ends paging and the first page is not
        // appended again.
        assertEquals(10, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    /**
     * child's left and top are relative to parent, so the events go to parent at the child's
     * centre. The up comes 50 ms after the down, so it reads as a tap, and idle runs the click
     * that was posted.
     */
    private static void tap(View parent, View child) {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void featuresListThePluginsByCategoryAndAddOne() throws Exception {
        signIn(102, "阿萌");
        Activity a = launch(FeaturesActivity.class, new Intent()); // as MyFragment opens it
        // The category names appear once the plugin list has loaded from the server.
        assertTrue(waitFor(() -> texts(top(a)).containsAll(java.util.Arrays.asList("全部", "工具", "生活", "天气")), 15000));
        // The "添加" text's parent is taken as the row's add button.
        View add = (View) findByText(top(a), "添加").getParent(); // the row's add button
        View row = add;
        while (findTitle(row) == null) row = (View) row.getParent();
        // The climb stops at the first ancestor holding a toolbox_item_title, which is the
        // plugin's row. Its title names the plugin expected in the user's list.
        String title = findTitle(row);
        // The plugin must not be held before the tap, so the later check proves the add.
        assertFalse(held("personalAttentionPluginList?personId=102", 102, title));
        tap(add);
        assertTrue(waitFor(() -> held("personalAttentionPluginList?personId=102", 102, title), 15000));
    }

    /**
     * findViewById searches v and its descendants. It returns null when v holds no title, which
     * keeps the climb going.
     */
    private static String findTitle(View v) {
        View t = v.findViewById(R.id.toolbox_item_title);
        return t == null ? null : ((TextView) t).getText().toString();
    }
}
