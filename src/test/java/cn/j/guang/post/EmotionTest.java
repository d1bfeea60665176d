/*
 * Checks the input bar's sticker panel on two screens against the test server. pickSticker opens
 * the panel, finds its grid by type, and taps one cell. The reply test fills the box up to the
 * sticker limit, expects the refusal toast, then sends text with one sticker and polls the post's
 * detail. The editor test appends text, adds a sticker, sends, and polls the group's list. signIn
 * and get are also used by other tests in this package.
 */
package cn.j.guang.post;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.fragment.post.SendContentFragment;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sticker panel of the input bar: stickers from the packaged assets go into a reply or a post. */
@RunWith(RobolectricTestRunner.class)
public class EmotionTest extends AppTestBase {

    static void signIn(long uid, String nick) {
        // Both the session account and the Member-jcnuserid preference are written, and in these
        // tests they are always set as a pair.
        UserSession.saveAccount(String.valueOf(uid), "1", nick, "", "BBS", "1", null);
        PrefUtils.put("Member-jcnuserid", String.valueOf(uid));
    }

    static String get(String path) {
        // Any failure gives an empty string, so polling callers keep waiting.
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // The search is depth-first in child order, the first view of the given type wins, and
        // null comes back when there is none.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    /** Opens the panel with the bar's emotion button and taps the sticker at the position. */
    private static void pickSticker(View root, int position) {
        tap(root.findViewById(R.id.keyboed_emoji));
        assertEquals(View.VISIBLE, root.findViewById(R.id.emoji_layout).getVisibility());
        // The grid is found as the first GridView under the emotion view, not by an id.
        GridView grid = find(root.findViewById(R.id.emotion), GridView.class);
        assertEquals(10, grid.getAdapter().getCount()); // six stickers of the packaged pack, padded to a page of 2 x 5
        // The cell is tapped only once more than position children exist, that is, once the cell
        // at position has been laid out.
        waitFor(() -> grid.getChildCount() > position, 2000); // laid out once the panel shows
        tap(grid.getChildAt(position));
    }

    @Test
    public void aStickerPickedGoesIntoTheSentReply() {
        signIn(102, "阿萌");
        PostDetailActivity a = openPost(100001L);
        assertTrue(waitFor(() -> a.findViewById(R.id.post_detail_reply_bar).getVisibility() == View.VISIBLE, 15000));
        SendContentFragment bar = (SendContentFragment) a.getSupportFragmentManager().findFragmentById(R.id.sendcontent_fragment);
        bar.setInputVisibility(View.VISIBLE); // as the soft keyboard's opening shows it
        EditText box = a.findViewById(R.id.post_detail_reply_et);
        // The box is counted as holding nine stickers, so one more reaches the limit of ten and
        // the next is refused.
        String nine = "[se][se][se][se][se][weixiao][weixiao][weixiao][weixiao][哈哈]"; // bracketed text that names no sticker
        box.setText(nine);
        pickSticker(bar.getView(), 1);
        // Cell 1 inserts [se] at the end.
        assertEquals(nine + "[se]", box.getText().toString());
        pickSticker(bar.getView(), 1); // ten stickers at most
        assertEquals("贴纸数量已达上限", ShadowToast.getTextOfLatestToast());
        assertEquals(nine + "[se]", box.getText().toString());
        box.setText("好看");
        pickSticker(bar.getView(), 1);
        // After the box is reset, a sticker is accepted again, so the limit counts what is in the
        // box now.
        assertEquals("好看[se]", box.getText().toString());
        tap(a.findViewById(R.id.send_button_activity_group_detail));
        // The server's copy of the post is polled until the reply text shows.
        assertTrue(waitFor(() -> get("/api/postDetail?id=100001").contains("好看[se]"), 15000));
    }

    @Test
    public void aStickerPickedInTheEditorIsInTheSentPost() throws Exception {
        signIn(103, "林林");
        PostEditActivity a = launch(PostEditActivity.class, new Intent().putExtra("exs_group_id", "3")
                .putExtra("exi_group_type", 0).putExtra("request_from", "group_post"));
        EditText text = find(a.findViewById(R.id.circle_post_multi_content), EditText.class);
        text.append("今天心情不错，分享一下"); // typed: the cursor stays after the text
        // Cell 0 gives [weixiao], which the final check expects right after the typed text.
        pickSticker(a.findViewById(R.id.sendcontent_fragment), 0);
        Thread.sleep(1001); // taps within 1 s of the last are dropped
        tap(a.findViewById(R.id.common_title_right_layout_text));
        assertTrue(waitFor(() -> get("/api/newPostListV5?groupId=3").contains("今天心情不错，分享一下[weixiao]"), 15000));
    }
}
