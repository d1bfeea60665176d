/*
 * Tests the account area's user lists against the test server: shielded users, following and fans,
 * liked posts and folders, added plugins, and the game screen opened from a link. Most tests
 * register a fresh account through AccountFlowTest, change state through another screen or a
 * direct request, then open the list and wait for the server's data to show. The screen is 2000dp
 * tall, so longer lists lay out more rows.
 */
package cn.j.guang.mine;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.SchemeActivity;
import cn.j.guang.ui.activity.favorite.FeaturesActivity;
import cn.j.guang.ui.activity.mine.CommonUserActivity;
import cn.j.guang.ui.activity.mine.setting.MyProfileEditActivity;
import cn.j.guang.ui.activity.mine.MyInfoCenterActivity;
import cn.j.guang.ui.activity.mine.MyLikingActivity;
import cn.j.guang.ui.activity.mine.MyPluginsActivity;
import cn.j.guang.ui.activity.mine.TouTiaoGameActivity;
import cn.j.guang.ui.activity.mine.setting.BansUserListActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.j.hers.business.model.user.Account;
import cn.j.hers.business.network.HttpClient;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user lists of the account area (a user's posts, shielded, following/fans, liked, plugins) and the game screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UserListsTest extends AppTestBase {

    @After
    public void logOut() {
        Account.logout();
    }

    private static boolean shows(Activity a, String text) {
        // Lists load from the server, so this waits up to eight seconds for an exact text to
        // appear.
        return waitFor(() -> texts(a.getWindow().getDecorView()).contains(text), 8000);
    }

    @Test
    public void aShieldedUserIsListedAndUnshieldingRemovesHer() {
        AccountFlowTest.register("pw1234");
        MyInfoCenterActivity p = AccountFlowTest.userPage("103", "林林");
        // The page's more button opens a popup; its shield item opens a confirm dialog, and the
        // three taps follow that order.
        tap(p.findViewById(R.id.news_appbar_more_imgbtn));
        idle();
        tap(shadowOf(p.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.mynews_pop_bans_layout));
        tap(findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), p.getString(R.string.pl_confirm)));
        // The shield is confirmed by the page's own user-center data, not by the UI.
        assertTrue(waitFor(() -> p.getUserCenterPresenter().getUserCenterInfo().shieldFlag, 5000));

        BansUserListActivity b = launch(BansUserListActivity.class, null);
        assertTrue(shows(b, "林林"));
        // The unshield button lives in the same row as the name, the parent of the name's view.
        tap(((View) findByText(b.getWindow().getDecorView(), "林林").getParent()).findViewById(R.id.black_user_action));
        assertTrue(waitFor(() -> !texts(b.getWindow().getDecorView()).contains("林林"), 5000));
        BansUserListActivity again = launch(BansUserListActivity.class, null);
        // Relaunching reloads the list; the empty-list text shows the load finished, not merely
        // that the row has not appeared yet.
        assertTrue(shows(again, again.getString(R.string.setting_bans_empty))); // loaded, and empty
    }

    @Test
    public void followingAndFansListsShowWhoTheServerHolds() {
        AccountFlowTest.register("pw1234");
        MyInfoCenterActivity p = AccountFlowTest.userPage("103", "林林");
        tap(p.findViewById(R.id.my_infocenter_layout_follow));
        // Following is confirmed through the page's user-center data before the list is opened.
        assertTrue(waitFor(() -> p.getUserCenterPresenter().getUserCenterInfo().alreadyAttention, 5000));

        // the groups tab opens the user's own following list
        android.os.Bundle args = new android.os.Bundle();
        args.putString("userId", UserSession.getUserId());
        args.putInt("tiinfot", 0);
        // The account's own id with tiinfot 0 opens its following list, titled 我关注的人.
        CommonUserActivity mine = launch(CommonUserActivity.class, new Intent().putExtra("tb", args));
        assertTrue(shows(mine, "林林"));
        assertTrue(texts(mine.getWindow().getDecorView()).contains("我关注的人"));

        // her page opens her fans
        tap(p.findViewById(R.id.my_infocenter_txt_fanscount));
        // Tapping her fans count opens her fans list, where the signed-in user 小雨 is expected.
        CommonUserActivity fans = launch(CommonUserActivity.class, shadowOf(p).getNextStartedActivity());
        assertTrue(shows(fans, "小雨"));
        assertTrue(texts(fans.getWindow().getDecorView()).contains("粉丝"));
    }

    @Test
    public void aFavouritedPostAndItsFolderAreLiked() {
        AccountFlowTest.register("pw1234");
        // favouriting asks for a full profile first, as the post screen sends the user to it
        MyProfileEditActivity e = launch(MyProfileEditActivity.class, new Intent().putExtra("currentTimeAsId", 1L));
        ((EditText) e.findViewById(R.id.edt_my_profileedit_nickname)).setText("晓" + System.nanoTime() % 100000);
        // The nickname is unique per run, so saving the profile can go through.
        tap(e.findViewById(R.id.my_profile_btn_done));
        assertTrue(waitFor(e::isFinishing, 5000));
        PostDetailActivity d = openPost(100001L);
        assertTrue(shows(d, "好看！求链接"));
        tap(d.findViewById(R.id.post_detail_favorite_ic));
        // Used only as a one-second pause for the favourite request; the result is ignored.
        waitFor(() -> false, 1000);

        MyLikingActivity l = launch(MyLikingActivity.class, null);
        assertTrue(shows(l, "浅色风衣配白鞋，清爽又好看")); // a row leads with the post's text
        ((ViewPager) l.findViewById(R.id.pager)).setCurrentItem(1);
        // The second page lists folders, and the post went to the default folder.
        assertTrue(shows(l, "默认收藏夹"));
    }

    @Test
    public void anAddedPluginIsListedWithTheWayToMore() {
        AccountFlowTest.register("pw1234");
        // An array lets the callback lambda set the flag.
        boolean[] added = {false};
        // The plugin is added through a direct request, not through any screen, so the list has
        // something to show.
        HttpClient.postJson(MenuPluginPluginEntity.buildAddToMineUrl("tools_dress", "tools_list"), null,
                r -> added[0] = true, null, RuntimeEnvironment.getApplication());
        assertTrue(waitFor(() -> added[0], 5000));

        MyPluginsActivity m = launch(MyPluginsActivity.class, new Intent().putExtra("request_from", "entry_tool"));
        assertTrue(shows(m, "穿搭助手"));
        // The 更多功能 label sits inside a clickable parent; the tap goes to that parent.
        tap(((View) findByText(m.getWindow().getDecorView(), "更多功能").getParent()));
        assertEquals(FeaturesActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGameLinkOpensTheGameScreenUnderItsTitle() {
        // The title is taken from the link's path after "title=".
        SchemeActivity s = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://toutiao_game_box/title=小游戏")));
        Intent next = shadowOf(s).getNextStartedActivity();
        assertTrue(shows(launch(TouTiaoGameActivity.class, next), "小游戏"));
        // With no intent the screen falls back to its default title, 游戏中心.
        assertTrue(shows(launch(TouTiaoGameActivity.class, null), "游戏中心"));
    }
}
