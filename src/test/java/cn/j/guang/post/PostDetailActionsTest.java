/*
 * Covers three actions on a post's detail screen against the test server, each starting from open.
 * The report test taps the more menu's fourth entry and picks a reason. It waits for the server to
 * record the report for user 103 and for the dialog to close, then reports again and expects the
 * repeat toast. The picture reply answers the picker with a generated picture and checks the
 * reply's img tag and stored size. The mention reply types @, runs the user picker screen, and
 * checks for the at_user tag. The class runs on a 2000dp-high screen.
 */
package cn.j.guang.post;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.ui.activity.SelectUserActivity;
import cn.j.guang.ui.activity.post.PostDetailActivity;
import cn.j.guang.ui.fragment.post.SendContentFragment;
import cn.j.hers.business.model.post.LvjingImageEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's menu and reply bar: report, reply with a picture, reply with a mention. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PostDetailActionsTest extends AppTestBase {

    private static PostDetailActivity open(long postId) {
        PostDetailActivity a = openPost(postId);
        // Every test begins only after the reply bar is visible.
        assertTrue(waitFor(() -> a.findViewById(R.id.post_detail_reply_bar).getVisibility() == View.VISIBLE, 15000));
        return a;
    }

    private static void tapReport(PostDetailActivity a) {
        tap(a.findViewById(R.id.more_button_activity_group_detail));
        // Queued work runs so that the menu's list exists before it is read.
        idle();
        // The menu entry is chosen by position, so reordering the menu changes what this tap hits.
        tap(((ViewGroup) a.findViewById(R.id.recyclerView)).getChildAt(3).findViewById(R.id.layout_all)); // the fourth entry: report
        idle();
    }

    @Test
    public void aReportIsHeldAndNotRepeated() {
        EmotionTest.signIn(103, "林林");
        PostDetailActivity a = open(100001L);
        tapReport(a);
        // The reason is looked up under top(a), the topmost window, rather than among the
        // activity's own views, because the reasons show in a dialog.
        tap(findByText(top(a), "广告")); // the reasons come with the post
        // The report counts as held once the detail, fetched for user 103, carries status -4.
        assertTrue(waitFor(() -> EmotionTest.get("/api/postDetail?id=100001&jcnuserid=103").contains("\"status\":-4"), 15000));
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 15000)); // closed on the server's answer
        tapReport(a);
        // The second attempt is met with the repeat-report toast.
        assertEquals("不能重复举报", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReplyWithAPictureHoldsTheUploadedPicture() throws Exception {
        EmotionTest.signIn(102, "阿萌");
        PostDetailActivity a = open(100001L);
        SendContentFragment bar = (SendContentFragment) a.getSupportFragmentManager().findFragmentById(R.id.sendcontent_fragment);
        bar.setInputVisibility(View.VISIBLE); // as the soft keyboard's opening shows it
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(bar.getView().findViewById(R.id.add_pic_tab));
        // The picture grid lives in the bar's picture panel and is reached through
        // getPictureGridView.
        GridView grid = bar.getPictureGridView().findViewById(R.id.gridview);
        waitFor(() -> grid.getChildCount() > 0, 2000); // laid out once the panel shows
        // Cell 0 holds the add tile while no picture has been picked.
        tap(grid.getChildAt(0).findViewById(R.id.image_grid_view_add_picture)); // the add tile
        idle();
        File pic = new File(a.getCacheDir(), "reply.png");
        try (FileOutputStream o = new FileOutputStream(pic)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(pic.getPath()));
        // The answer carries the same path under three extras: loadimagepath, selectItemsPreview
        // and lvjingimgentitylist. The last holds a LvjingImageEntity that is given the path
        // twice.
        Intent picked = new Intent().putStringArrayListExtra("loadimagepath", paths).putStringArrayListExtra("selectItemsPreview", paths)
                .putExtra("lvjingimgentitylist", new ArrayList<>(Arrays.asList(new LvjingImageEntity(pic.getPath(), pic.getPath()))));
        // The intent being answered is the one that the add tile started for a result.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 200, picked); // as the photo picker answers
        ((EditText) a.findViewById(R.id.post_detail_reply_et)).setText("同款在这");
        tap(a.findViewById(R.id.send_button_activity_group_detail));
        // The reply must hold the text, followed by an [img] tag with an http address under /pic/
        // ending in ,8,8, the picture's 8 by 8 size.
        assertTrue(waitFor(() -> EmotionTest.get("/api/postDetail?id=100001").matches("(?s).*同款在这\\[img\\]http[^\\[]*/pic/[^\\[]*,8,8\\[/img\\].*"), 20000));
        String detail = EmotionTest.get("/api/postDetail?id=100001"); // the picture's own address, its size apart, as the screen loads it
        // The detail must also list a pic_url under /pic/ with a width of 8.
        assertTrue(detail, detail.matches("(?s).*\"pic_url\":\"http[^\",]*/pic/[^\",]+\",[^}]*\"width\":\"8\".*"));
    }

    @Test
    public void aUserPickedInAReplyIsSentAsAMention() throws Exception {
        EmotionTest.signIn(101, "小雨");
        PostDetailActivity a = open(100001L);
        EditText box = a.findViewById(R.id.post_detail_reply_et);
        Thread.sleep(1501); // an @ within 1.5 s of the box's making is dropped
        box.setText("@");
        // With the cursor after the @, the screen starts the user picker for a result, which is
        // read next.
        box.setSelection(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker runs from a copy of the started intent, and the original is kept to answer
        // with.
        SelectUserActivity select = launch(SelectUserActivity.class, new Intent(pick));
        assertTrue(waitFor(() -> findByText(top(select), "林林") != null, 15000));
        tap(findByText(top(select), "林林")); // the user that 小雨 follows
        // The picker's own result code and intent are passed back as the answer to the started
        // request.
        shadowOf(a).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // The pick replaces the @ with the chosen name and a trailing space.
        assertEquals("@林林 ", box.getText().toString());
        tap(a.findViewById(R.id.send_button_activity_group_detail));
        // The sent reply stores the mention as [at_user id=103], the picked user's id.
        assertTrue(waitFor(() -> EmotionTest.get("/api/postDetail?id=100001").contains("[at_user id=103]"), 20000));
    }
}
