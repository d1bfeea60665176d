/*
 * Tests the group post editor reached from group 6's post button as user 103. open waits for the
 * list page to load, catches the started editor intent, and launches it. send waits out the tap
 * guard, sets the first text box, and taps send. The first test finds a sent post in the list and
 * detail without the author's name and with the anonymous reply hint. It then checks that a reply
 * row in the message tab names no one, both before and after a neighbouring row is deleted. The
 * second test edits one of two pictures with a watermark and compares the upload with the original
 * through marked. The third expects the empty-text and short-text toasts.
 */
package cn.j.guang.post;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.group.GroupTestSupport;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.media.ImageEditTest;
import cn.j.guang.msg.MessagesTest;
import cn.j.guang.ui.activity.ImageEditActivity;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.guang.ui.activity.post.PostEditActivity;
import cn.j.guang.ui.model.ImgContentItem;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.jalrevik.guang.ui.activity.main.ProxyMainActivity;
import cn.talrolor.hers.business.login.UserSession;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PostEditTest extends AppTestBase {

    /** Opens the editor from the anonymous group's post button, signed in as user 103 (a member with a bound phone): it has the link tab. */
    private static PostEditActivity open() {
        UserSession.saveAccount("103", "1", "林林", "", "BBS", "1", null);
        PrefUtils.put("Member-jcnuserid", "103");
        PostListActivity list = launch(PostListActivity.class, new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "6").putExtra("tigfg", 0));
        ViewPager pager = list.findViewById(R.id.pager);
        View page = ((PostListActivity.PostPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem());
        assertTrue(waitFor(() -> page.findViewById(R.id.activity_home_timeline_loading).getVisibility() == View.GONE, 15000)); // the group is in
        tap(page.findViewById(R.id.circle_post_button));
        Intent[] edit = new Intent[1];
        assertTrue(waitFor(() -> (edit[0] = shadowOf(list.getApplication()).getNextStartedActivity()) != null, 5000)); // once the bound phone is known
        assertEquals(PostEditActivity.class.getName(), edit[0].getComponent().getClassName());
        PostEditActivity a = launch(PostEditActivity.class, edit[0]);
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_link_tab).getVisibility()); // a member may add links
        return a;
    }

    private static void send(PostEditActivity a, String text) {
        // An interrupt is turned into an AssertionError, so send needs no throws clause.
        try { Thread.sleep(1001); } catch (InterruptedException e) { throw new AssertionError(e); } // taps within 1 s of the last are dropped
        CirclePostTest.editor(a.findViewById(R.id.circle_post_multi_content)).setText(text);
        tap(a.findViewById(R.id.common_title_right_layout_text));
        // Queued work runs so that the send, or its refusal toast, has happened before the caller
        // checks.
        idle();
    }

    @Test
    public void aSentPostAppearsInTheGroupsListWithoutItsAuthor() throws Exception {
        PostEditActivity a = open();
        send(a, "周末去爬山了，山顶的风景很好");
        assertTrue(waitFor(() -> CirclePostTest.groupList(6).contains("周末去爬山了，山顶的风景很好"), 15000));
        PostListActivity list = launch(PostListActivity.class, new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "6")
                .putExtra("tigfg", 0).putExtra("request_from", "recent_open")); // as the groups tab opens a group
        // In the list the text is matched inside the joined strings, since a row may hold more
        // than the text. The author check below matches whole strings only.
        assertTrue(waitFor(() -> texts(list.getWindow().getDecorView()).toString().contains("周末去爬山了，山顶的风景很好"), 15000));
        assertFalse(texts(list.getWindow().getDecorView()).contains("林林")); // the anonymous group's posts have no author
        tap(findByText(list.getWindow().getDecorView(), "周末去爬山了，山顶的风景很好"));
        // The detail screen is launched from the intent that the tap recorded.
        PostDetailActivity d = launch(PostDetailActivity.class, shadowOf(list.getApplication()).getNextStartedActivity());
        assertTrue(waitFor(() -> texts(d.getWindow().getDecorView()).contains("周末去爬山了，山顶的风景很好"), 15000));
        assertFalse(texts(d.getWindow().getDecorView()).contains("林林"));
        // The reply box shows the anonymous hint.
        assertEquals(d.getString(R.string.post_detail_reply_hint_anonymous), ((EditText) d.findViewById(R.id.post_detail_reply_et)).getHint().toString());

        // in 林林's 消息 tab the seed's reply in the group names no one, also once the row above it (小雨's, on her cake) is deleted
        GroupTestSupport.api("topicReply?groupId=3&parentId=0&rootId=100006&content=" + URLEncoder.encode("看起来好松软", "UTF-8"), 101);
        ProxyMainActivity p = MessagesTest.messageTab();
        assertTrue(waitFor(() -> findByText(p.getWindow().getDecorView(), "抱抱，常给家里打电话") != null, 15000));
        assertEquals("小雨", nameOnRow(p, "看起来好松软"));
        // An empty nickname is what a row that names no one shows.
        assertEquals("", nameOnRow(p, "抱抱，常给家里打电话"));
        tap(MessagesTest.row(p, "看起来好松软").findViewById(R.id.delete_ll)); // the 删除 that the row's swipe shows
        assertTrue(waitFor(() -> findByText(p.getWindow().getDecorView(), "看起来好松软") == null, 15000)); // deleted (the server said so)
        // The name is checked again after the deletion, so rebinding the rows must not bring a
        // name onto this row.
        assertEquals("", nameOnRow(p, "抱抱，常给家里打电话"));
    }

    private static String nameOnRow(Activity a, String text) {
        // The nickname view is read from the row that holds the given text.
        return ((TextView) MessagesTest.row(a, text).findViewById(R.id.msg_reply_item_tv_nickname)).getText().toString();
    }

    @Test
    public void aTappedPictureIsEditedAndSentWithItsWatermark() throws Exception {
        PostEditActivity a = open();
        // The editor's content is a ListView of text and picture rows.
        ListView rows = a.findViewById(R.id.circle_post_multi_content);
        CirclePostTest.editor(rows).setText("两张照片，这张加了水印");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(a.findViewById(R.id.add_pic_tab));
        // The two pictures have different shapes, 600x400 and 400x600, so the tapped one can be
        // found in the post by its size.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(ImageEditTest.picture("wide.jpg", 600, 400), ImageEditTest.picture("tall.jpg", 400, 600)));
        ArrayList<LvjingImageEntity> picked = new ArrayList<>();
        for (String p : paths) picked.add(new LvjingImageEntity(p, p));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 200, new Intent().putStringArrayListExtra("loadimagepath", paths)
                .putStringArrayListExtra("selectItemsPreview", paths).putExtra("lvjingimgentitylist", picked)); // as the photo picker answers
        View[] shown = {null}; // the first picture on the screen (the list has gone on to the text row after the last)
        assertTrue(waitFor(() -> {
            // Walking backwards and overwriting on each match keeps the shown picture with the
            // lowest index, the first one on the screen.
            for (int i = rows.getChildCount() - 1; i >= 0; i--) {
                View v = rows.getChildAt(i).findViewById(R.id.iv_pic);
                if (v != null && v.isShown()) shown[0] = v;
            }
            return shown[0] != null;
        }, 3000));
        tap(shown[0]);
        waitFor(() -> false, 300); // the editor opens once the keyboard is down
        Intent edit = shadowOf(a).getNextStartedActivity();
        // The editor receives the whole picture list plus the index of the tapped picture under
        // pos.
        LvjingImageEntity e = ((ArrayList<LvjingImageEntity>) edit.getSerializableExtra("lvjingimgentitylist")).get(edit.getIntExtra("pos", -1));
        // The tapped row's value must be the path at pos, so the editor opens the picture that was
        // tapped.
        assertEquals(((ImgContentItem) rows.getItemAtPosition(rows.getPositionForView(shown[0]))).value, e.origin_img_path);

        ImageEditActivity editor = launch(ImageEditActivity.class, edit);
        // imageLoaded turns true once the editor's picture has loaded.
        assertTrue(waitFor(() -> editor.imageLoaded, 5000));
        ImageEditTest.pick(editor, R.id.img_deal_tv_shuiyin, 2);
        tap(editor.findViewById(R.id.right_done_tv));
        // The editor's result intent is delivered by hand as the answer to the edit request.
        shadowOf(a).receiveResult(edit, 200, shadowOf(editor).getResultIntent());
        tap(a.findViewById(R.id.common_title_right_layout_text));
        assertTrue(waitFor(() -> CirclePostTest.groupList(6).contains("这张加了水印"), 15000));
        Bitmap tapped = BitmapFactory.decodeFile(e.origin_img_path); // its upload is named in the post with its size
        // If wide.jpg was tapped, for example, the pattern looks for "width":600,"height":400
        // after its url.
        Matcher sent = Pattern.compile("\"url\":\"([^\"]+)\",\"width\":" + tapped.getWidth() + ",\"height\":" + tapped.getHeight()).matcher(CirclePostTest.groupList(6));
        assertTrue(sent.find());
        File upload = new File(a.getCacheDir(), "sent.jpg");
        // The uploaded file is fetched from its address into the cache so it can be compared.
        try (InputStream in = new URL(sent.group(1)).openStream()) {
            Files.copy(in, upload.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        assertTrue(marked(upload.getPath(), e.origin_img_path));
    }

    /**
     * Whether the picture shows a mark where a fresh watermark sits, at the bottom left: some of its pixels there differ from
     * the unmarked one's by more than the encoding does.
     */
    private static boolean marked(String picture, String unmarked) {
        Bitmap a = BitmapFactory.decodeFile(picture), b = BitmapFactory.decodeFile(unmarked);
        int differ = 0;
        // Only the bottom-left quarter is scanned: rows from half the height down, and columns
        // left of half the width. Both pictures must be at least that large.
        for (int y = a.getHeight() / 2; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth() / 2; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                // A pixel counts as different when the summed red, green and blue distance passes
                // 60. For example, 30+20+15=65 counts, while 20+20+20=60 does not.
                if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) > 60) differ++;
            }
        }
        // More than 20 such pixels count as a mark.
        return differ > 20;
    }

    @Test
    public void emptyOrShortTextIsRefused() {
        PostEditActivity a = open();
        // send waits a second before each tap, so the second send here is not dropped.
        send(a, "");
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        // One character falls under the five-character minimum.
        send(a, "好");
        assertEquals("内容不能少于5个字", ShadowToast.getTextOfLatestToast());
    }
}
