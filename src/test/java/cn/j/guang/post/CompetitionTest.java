/*
 * Exercises a competition group against the test server. open signs in as user 101, opens group
 * 5's list, and waits for the first row's right picture to show. It taps that picture and checks
 * that the started intent names the second entry of the server's own list, then launches the
 * detail screen and waits for it to load. The like test compares the server's count before and
 * after a tap. The skip test skips until the all-seen layout shows. The entry test hands the
 * screen a generated picture as the picker would, then checks that the new post holds an uploaded
 * picture. get and likes read the server directly.
 */
package cn.j.guang.post;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.j.guang.AppTestBase;
import cn.j.guang.R;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.ui.activity.group.PostListActivity;
import cn.j.guang.ui.activity.post.CompetitionPostDetialActivity;
import cn.j.guang.ui.activity.SelectPhotoActivity;
import cn.j.guang.ui.activity.post.TakeCompetitionActivity;
import cn.talrolor.hers.business.login.UserSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A competition: entries of a group shown one by one, voted on or skipped. */
@RunWith(RobolectricTestRunner.class)
public class CompetitionTest extends AppTestBase {

    /**
     * The body comes back as UTF-8 text, or as an empty string on any failure, so polling callers
     * keep waiting.
     */
    private static String get(String path) {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The competition group's second entry, opened by a tap on its picture in the group's list of entries, signed in as 101. */
    private static CompetitionPostDetialActivity open() {
        UserSession.saveAccount("101", "1", "小雨", "", "BBS", "1", null);
        PrefUtils.put("Member-jcnuserid", "101");
        PostListActivity list = launch(PostListActivity.class, new Intent().putExtra(PostListActivity.GROUP_ID_KEY, "5"));
        ViewPager pager = list.findViewById(R.id.pager); // its pages are made anew once the group's kind is known
        View[] entry1 = new View[1];
        // The adapter and current page are looked up again on every poll instead of being held
        // once, because the pages are rebuilt. The picture must also be shown, not only present.
        assertTrue(waitFor(() -> (entry1[0] = ((PostListActivity.PostPagerAdapter) pager.getAdapter()).getPage(pager.getCurrentItem())
                .findViewById(R.id.img_right)) != null && entry1[0].isShown(), 15000)); // the entries two by two: the first row's right one
        tap(entry1[0]);
        Intent entry = shadowOf(list.getApplication()).getNextStartedActivity();
        assertEquals(CompetitionPostDetialActivity.class.getName(), entry.getComponent().getClassName());
        // Index 1 of gameEntryList is compared because, with two entries per row, index 0 sits on
        // the left of the first row and index 1 on its right.
        assertEquals(JsonParser.parseString(get("/api/newPostListV5?group_id=5")).getAsJsonObject().getAsJsonArray("gameEntryList")
                .get(1).getAsJsonObject().get("id").getAsLong(), entry.getLongExtra("postId", 0)); // the entry whose picture was tapped
        CompetitionPostDetialActivity a = launch(CompetitionPostDetialActivity.class, entry);
        // layout_all turns visible once the entry is in, and the skip test later expects it to be
        // gone once all entries are seen.
        assertTrue(waitFor(() -> a.findViewById(R.id.layout_all).getVisibility() == View.VISIBLE, 10000));
        return a;
    }

    private static int likes(long entry) {
        // likeNum is pulled out of the raw JSON with a regex, and the first match is taken.
        Matcher m = Pattern.compile("\"likeNum\":(\\d+)").matcher(get("/api/gameEntryDetail?gameEntryId=" + entry));
        // -1 marks a body with no count, including the empty string returned by a failed read.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    public void aLikeIsCountedByTheServer() {
        CompetitionPostDetialActivity a = open();
        long entry = a.getIntent().getLongExtra("postId", 0);
        int before = likes(entry);
        // The tap goes to the iv image inside the like button, not to the button itself.
        tap(a.findViewById(R.id.likebtn).findViewById(R.id.iv));
        // The wait is for exactly one more like, so both a lost like and a double count fail.
        assertTrue(waitFor(() -> likes(entry) == before + 1, 10000));
    }

    @Test
    public void skippingPastTheLastEntryShowsAllSeen() {
        CompetitionPostDetialActivity a = open();
        // At most ten skips bound the loop if the all-seen layout never appears, and the
        // assertions after the loop then fail.
        for (int i = 0; i < 10 && a.findViewById(R.id.loadalllayout).getVisibility() != View.VISIBLE; i++) {
            waitFor(() -> false, 500); // the next entry is fetched ahead
            tap(findByText(a.getWindow().getDecorView(), "跳过"));
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.loadalllayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_all).getVisibility());
    }

    @Test
    public void aPictureEntersTheCompetition() throws Exception {
        UserSession.saveAccount("103", "1", "林林", "", "BBS", "1", null);
        PrefUtils.put("Member-jcnuserid", "103");
        TakeCompetitionActivity a = launch(TakeCompetitionActivity.class, new Intent()
                .putExtra("groupId", "5").putExtra("groupTitle", "变装大赛"));
        File pic = new File(a.getCacheDir(), "entry.png");
        // A small 8 by 8 PNG is generated in the cache dir to be the picked picture.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(pic)) { b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(pic.getPath());
        // The storage permission is granted before the picture button is tapped.
        org.robolectric.Shadows.shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(findByText(a.getWindow().getDecorView(), "选择图片"));
        idle();
        // The answer comes back with code 200 and the picked paths under loadimagepath.
        org.robolectric.Shadows.shadowOf(a).receiveResult(new Intent(a, SelectPhotoActivity.class), 200,
                new Intent().putStringArrayListExtra("loadimagepath", paths)); // as the photo picker answers
        tap(findByText(a.getWindow().getDecorView(), "确认参赛"));
        // The screen finishes after a successful entry and then starts the detail screen for the
        // new post.
        assertTrue(waitFor(() -> a.isFinishing(), 15000));
        Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(CompetitionPostDetialActivity.class.getName(), next.getComponent().getClassName());
        // A /pic/ path in the new post's detail shows that the picture was uploaded.
        assertTrue(get("/api/postDetail?postId=" + next.getLongExtra("postId", 0)).contains("/pic/"));
    }
}
