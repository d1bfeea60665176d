/*
 * Tests the message screens against the test server, posting replies and likes as other users
 * through GroupTestSupport's api so the signed-in user has messages. row climbs from a shown text
 * to its SwipeLayout so the tests can tap whole rows or the buttons inside them. The long test
 * goes from the message link through a reply's detail and its answer, back to the tab's list, and
 * then through an @-mention chosen in the user picker. It checks on the server that each answer
 * arrived. The last test recreates the main screen to check that only one tab fragment remains.
 */
package cn.j.guang.msg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.daimajia.swipe.SwipeLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URLEncoder;

import cn.j.guang.R;
import cn.j.guang.group.GroupTestSupport;
import cn.j.guang.ui.activity.SchemeActivity;
import cn.j.guang.ui.activity.SelectUserActivity;
import cn.j.guang.ui.activity.msg.MsgDetailActivity;
import cn.j.guang.ui.activity.msg.MsgListActivity;
import cn.j.guang.ui.activity.msg.MsgUserListActivity;
import cn.j.hers.business.model.user.Account;
import cn.jalrevik.guang.ui.activity.main.ProxyMainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message screens: the reply list, a reply's detail with its answer box, the likes' own list, the users behind a like. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends GroupTestSupport {

    @After
    public void logOut() {
        Account.logout();
    }

    private static boolean shows(Activity a, String text) {
        // Matches by substring, since message rows add text around the posted content.
        return waitFor(() -> texts(a.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text)), 5000);
    }

    /** The view that shows the text. */
    private static View shown(Activity a, String text) {
        View v = a.getWindow().getDecorView();
        // Looks up the view by the full matching text; when nothing matches, the root view is
        // returned.
        for (String t : texts(v)) if (t.contains(text)) return findByText(v, t);
        return v;
    }

    /** The message row that shows the text. */
    public static View row(Activity a, String text) {
        View v = shown(a, text);
        while (!(v instanceof SwipeLayout)) v = (View) v.getParent();
        return v;
    }

    /** The 消息 tab, opened by its link. */
    public static ProxyMainActivity messageTab() {
        SchemeActivity s = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://message")));
        // The link is handled by SchemeActivity, which only starts the main screen; the test
        // launches that intent.
        return launch(ProxyMainActivity.class, shadowOf(s).getNextStartedActivity());
    }

    /** Taps the message row that shows the text and returns the screen that the tap opens. */
    private static Intent tapRow(Activity a, String text) {
        tap(row(a, text));
        // Lets the row's click run before the started intent is read.
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aReplyOpensFromTheMessageLinkAndItsAnswerReachesTheServer() throws Exception {
        signIn(101, "小雨");
        // The reply is unique per run so that it can be told apart from earlier data on the
        // server.
        String reply = "求链接" + System.nanoTime() % 100000;
        api("topicReply?groupId=1&parentId=0&rootId=" + FIRST_POST + "&content=" + URLEncoder.encode(reply, "UTF-8"), 102);

        ProxyMainActivity p = messageTab();
        assertTrue(shows(p, reply));
        // The link must leave the main screen on its message tab.
        assertTrue(ProxyMainActivity.isMessageTab());

        tap(shown(p, reply)); // the message's text, as a user taps it
        MsgDetailActivity d = launch(MsgDetailActivity.class, shadowOf(p).getNextStartedActivity());
        assertTrue(shows(d, reply));
        // an empty answer is refused before any request
        tap(d.findViewById(R.id.msg_reply_detail_btn_send));
        waitFor(() -> false, 3100); // the screen allows one send in three seconds
        // Exactly one toast, so the screen refused the send once and no second toast came from a
        // request.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", ShadowToast.getTextOfLatestToast()); // the screen's own refusal, not the server's answer

        String answer = "链接在这里" + System.nanoTime() % 100000;
        ((EditText) d.findViewById(R.id.msg_reply_detail_et_input)).setText(answer);
        tap(d.findViewById(R.id.msg_reply_detail_btn_send));
        assertTrue(shows(d, answer));
        assertTrue(waitFor(() -> held("messageList", 102, answer), 10000)); // the replier gets the answer

        // Hands the detail screen's result back to the tab, as returning from it would.
        shadowOf(p).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        // the strip's 回复 chosen again loads the list anew (a reply sent since shows): the row answered in the chat screen still shows 已回复
        String later = "还在吗" + System.nanoTime() % 100000;
        api("topicReply?groupId=1&parentId=0&rootId=" + FIRST_POST + "&content=" + URLEncoder.encode(later, "UTF-8"), 102);
        // Switching to another strip item and back to 回复 makes the tab load its list again.
        tap(findByText(p.getWindow().getDecorView(), "系统消息"));
        tap(findByText(p.getWindow().getDecorView(), "回复"));
        assertTrue(shows(p, later));
        // The row answered from the detail screen keeps its replied mark after the reload.
        assertTrue(waitFor(() -> row(p, reply).findViewById(R.id.msg_reply_item_tv_replyed).getVisibility() == View.VISIBLE, 5000));
        // back on the tab, in its own reply box, a user picked with @ stays, though the picker pauses the tab (which saves its draft)
        tap(row(p, reply).findViewById(R.id.msg_reply_item_btn_reply));
        EditText box = p.findViewById(R.id.msg_reply_et_input);
        box.setText("@");
        // With the caret right after the typed @, the box starts the user picker for a result.
        box.setSelection(1);
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(p); // the picker covers the tab
        SelectUserActivity select = launch(SelectUserActivity.class, new Intent(pick));
        // The picker lists users from the server; up to fifteen seconds are allowed for 林林 to
        // show.
        assertTrue(waitFor(() -> findByText(top(select), "林林") != null, 15000));
        tap(findByText(top(select), "林林"));
        shadowOf(p).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Resumes the tab through Activity's own performResume, as closing the picker would.
        ReflectionHelpers.callInstanceMethod(Activity.class, p, "performResume", // back on the tab
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "picked"));
        tap(p.findViewById(R.id.msg_reply_btn_send));
        // The picked user travels in the sent text as [at_user id=103].
        assertTrue(waitFor(() -> held("messageList", 102, "[at_user id=103]"), 10000));
        // sent, the box closes with the keyboard down, so neither the mask nor the tool bar comes back over the list
        assertTrue(waitFor(() -> p.findViewById(R.id.msg_reply_layout_input).getVisibility() == View.GONE, 5000));
        assertFalse(shadowOf(p.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void theLikesRowListsTheLikesAndALikeRowTheUsersWhoLiked() throws Exception {
        signIn(101, "小雨");
        // A like on the first post, given as user 103, puts a like message in the signed-in user's
        // list.
        api("giveThumbsUp?postId=" + FIRST_POST, 103);
        ProxyMainActivity p = messageTab();
        assertTrue(shows(p, "收到的赞")); // the likes, gathered in one row of the message tab

        // Likes are gathered in one row; tapping it starts MsgListActivity.
        Intent likes = tapRow(p, "收到的赞");
        assertEquals(MsgListActivity.class.getName(), likes.getComponent().getClassName());
        MsgListActivity l = launch(MsgListActivity.class, likes);
        assertTrue(shows(l, "人赞了你的帖子"));

        // Each like message row starts the list of users who liked.
        Intent users = tapRow(l, "人赞了你的帖子");
        assertEquals(MsgUserListActivity.class.getName(), users.getComponent().getClassName());
        MsgUserListActivity u = launch(MsgUserListActivity.class, users);
        assertTrue(shows(u, "林林"));
    }

    @Test
    public void theTabOfTheMessageLinkStaysOneWhenThePhoneTurns() {
        SchemeActivity s = launch(SchemeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("jcnhers://message")));
        // setup() takes the screen through create, start and resume before it is recreated.
        ActivityController<ProxyMainActivity> c = Robolectric.buildActivity(ProxyMainActivity.class, shadowOf(s).getNextStartedActivity()).setup();
        c.recreate(); // the phone turns
        idle();
        int tabs = 0;
        // Counts the fragments in the tab container; a recreate that added a new tab without
        // dropping the old one would give two.
        for (androidx.fragment.app.Fragment f : c.get().getSupportFragmentManager().getFragments()) if (f.getId() == R.id.simple_fragment) tabs++;
        assertEquals(1, tabs);
    }
}
